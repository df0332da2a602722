/*
 * Draws the bottom action row of a validation-request dialog: an alert or prompt, a cancel or
 * close button, and a send button. Sending runs EnvoyerDemande: the validator is mailed, then the
 * request is recorded on the server. The caller owns every MutableState passed in, so the dialog
 * and this row share the progress, error, sent-to and transmitted flags. Once verifieeParSoi
 * becomes true, the row offers only "Fermer" and the send button goes inactive.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.GmailAuth
import com.quaneza.atelierpresto.model.ActionCommande
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.Utilisateur
import com.quaneza.atelierpresto.model.Valideur
import kotlinx.coroutines.CoroutineScope

/**
 * Must be called inside a Row because it uses RowScope.weight: either the alert text or a weighted
 * Spacer fills the free width, which pushes the buttons to the right edge.
 */
@Composable
internal fun RowScope.ActionsDemandeValidation(
    role: String,
    onTerminee: () -> Unit,
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    commande: CommandeFournisseur,
    action: ActionCommande,
    utilisateur: Utilisateur?,
    numero: String,
    gmail: GmailAuth,
    cleDernier: String,
    onTransmise: (Valideur) -> Unit,
    erreurEnvoi: MutableState<String?>,
    approbationDirecte: Boolean,
    choisi: MutableState<Valideur?>,
    etat: MutableState<EtatValideurs>,
    verifieeParSoi: MutableState<Boolean>,
    offres: MutableState<EtatOffres>,
    envoiEnCours: MutableState<Boolean>,
    directEnCours: MutableState<Boolean>,
    mailEnvoyeA: MutableState<Valideur?>,
    commentaire: MutableState<String>,
) {
        // Erreur d'envoi en priorité, sinon invitation à choisir le valideur.
        val alerte = erreurEnvoi.value
            ?: if (choisi.value == null && etat.value is EtatValideurs.Prets && !approbationDirecte) {
                "Choisissez le $role"
            } else null
        // The icon and text colours test erreurEnvoi again, so a failed send shows in the danger
        // colour while the "Choisissez" prompt stays muted.
        if (alerte != null) {
            Icon(
                AppIcons.alert,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = if (erreurEnvoi.value != null) danger else textMuted
            )
            Spacer(Modifier.width(8.dp))
            Text(
                alerte,
                modifier = Modifier.weight(1f),
                color = if (erreurEnvoi.value != null) danger else textSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        } else {
            // Without an alert, this Spacer keeps the buttons right-aligned.
            Spacer(Modifier.weight(1f))
        }
        Spacer(Modifier.width(12.dp))
        // After a successful transmit the button calls onTerminee instead of onDismiss, so the
        // caller can tell a finished request from a cancelled one.
        SoftButton(
            if (verifieeParSoi.value) "Fermer" else "Annuler",
            onClick = if (verifieeParSoi.value) onTerminee else onDismiss,
            color = textSecondary, bg = surfaceSoft
        )
        Spacer(Modifier.width(8.dp))
        // Sending is offered only when a validator is chosen, offers are not loading, and nothing
        // has been transmitted yet. In every other case the inert SoftButton below is shown
        // instead.
        if (choisi.value != null && offres.value !is EtatOffres.Chargement && !verifieeParSoi.value) {
            GradientButton(
                if (envoiEnCours.value) "Envoi…" else "Transmettre",
                onClick = EnvoyerDemande(
                    scope, choisi, envoiEnCours, directEnCours, verifieeParSoi, offres, erreurEnvoi, commande,
                    action, utilisateur, numero, gmail, cleDernier, onTransmise, onDismiss, mailEnvoyeA, commentaire,
                ),
                icon = AppIcons.send
            )
        } else {
            SoftButton(
                "Transmettre",
                onClick = {},
                icon = AppIcons.send,
                color = textMuted,
                bg = surfaceSoft
            )
        }
}
