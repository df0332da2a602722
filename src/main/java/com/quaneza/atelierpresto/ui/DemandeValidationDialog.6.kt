/*
 * Draws the bottom action row of a validation-request dialog: an alert or prompt, a cancel or
 * close button, and a send button. Sending creates the request through CentraleService. When the
 * order corrects an earlier refused request, sending instead revokes that request and creates a
 * new one, then mails a notice, records the rebilled base and triggers a network revalidation. The
 * caller owns every MutableState passed in, so the dialog and this row share the progress, error,
 * sent-to and transmitted flags. Once verifieeParSoi becomes true, the row offers only "Fermer"
 * and the send button goes inactive.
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
import kotlinx.coroutines.launch

/**
 * Must be called inside a Row because it uses RowScope.weight: either the alert text or a weighted
 * Spacer fills the free width, which pushes the buttons to the right edge.
 */
@Composable
private fun RowScope.DemandeValidationDialogActions(
    role: String,
    choisi: MutableState<Valideur?>,
    etat: MutableState<EtatValideurs>,
    erreurEnvoi: MutableState<String?>,
    envoiEnCours: MutableState<Boolean>,
    approbationDirecte: Boolean,
    directEnCours: MutableState<Boolean>,
    verifieeParSoi: MutableState<Boolean>,
    offres: MutableState<EtatOffres>,
    commande: CommandeFournisseur,
    action: ActionCommande,
    utilisateur: Utilisateur,
    numero: String,
    gmail: GmailAuth,
    cleDernier: String,
    onTransmise: (String) -> Unit,
    onTerminee: () -> Unit,
    onDismiss: () -> Unit,
    commentaire: MutableState<String>,
    mailEnvoyeA: MutableState<String?>,
    scope: CoroutineScope,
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
                onClick = {
                    scope.launch {
                        // Ignore un second clic pendant l'envoi.
                        if (envoiEnCours.value) return@launch
                        // The flag is set before the suspending call, so the guard above and the
                        // "Envoi…" label take effect at once. It is cleared right after the call,
                        // whether the call succeeded or failed.
                        envoiEnCours.value = true
                        erreurEnvoi.value = null
                        val corrigeeId = commande.corrigeeDemandeId
                        // A non-empty corrigeeDemandeId marks a correction: the earlier request is
                        // revoked before the new one is created.
                        val resultat = if (corrigeeId.isNotEmpty())
                            CentraleService.revoquerPuisCreerDemande(
                                corrigeeId, commande, action, utilisateur, numero, choisi.value!!
                            )
                        else
                            CentraleService.creerDemandeValidation(
                                commande, action, utilisateur, numero, choisi.value!!
                            )
                        envoiEnCours.value = false
                        resultat
                            .onSuccess { demandeId ->
                                // Le mail n'est envoyé que si la demande est bien créée.
                                fun enregistrerBase() = runCatching {
                                    CentraleService.enregistrerBaseRefacturee(demandeId)
                                }
                                fun transmettre(envoye: Boolean) {
                                    // mailEnvoyeA receives the chosen validator's email only when
                                    // a notice went out. Otherwise it is cleared to null.
                                    mailEnvoyeA.value = if (envoye) choisi.value!!.email else null
                                    verifieeParSoi.value = true
                                    onTransmise(demandeId)
                                }
                                // A fresh request ends here: no mail, no base record and no
                                // revalidation.
                                if (corrigeeId.isEmpty()) {
                                    transmettre(false)
                                    return@onSuccess
                                }
                                // An empty key sends mailComptable without an access token. A
                                // non-empty key sends the refusal notice through Gmail. The first
                                // failure anywhere in this chain skips the remaining steps and
                                // falls to the error branch. The new request already exists by
                                // then, but verifieeParSoi stays false.
                                CentraleService.cleMailAuteurValideurRefus(corrigeeId)
                                    .mapCatching { cleTentative ->
                                        if (cleTentative.isEmpty())
                                            CentraleService.mailComptable(
                                                newAccessToken = null,
                                                choisi.value!!
                                            ).toResult().getOrThrow()
                                        else
                                            gmail.envoyerMailAuteurValideurRefus(
                                                corrigeeId, cleTentative.orEmpty(),
                                                choisi.value!!,
                                                commande.refusValideurId,
                                                commande.refusValideurNom
                                            ).mapCatching {
                                                // The send is timestamped only after the Gmail call
                                                // succeeds, inside its mapCatching.
                                                CentraleService.horodaterEnvoiMailAuteurValideurRefus(
                                                    corrigeeId, cleTentative.orEmpty()
                                                ).getOrThrow()
                                            }
                                    }
                                    .mapCatching { enregistrerBase().getOrThrow() }
                                    .onSuccess { RevalidateReseau.declencher() }
                                    .fold({ transmettre(true) }, {
                                        // Mail-chain failures are turned into a user-facing text
                                        // by messageMailPourUtilisateur, not shown as raw
                                        // exception messages.
                                        erreurEnvoi.value =
                                            CentraleService.messageMailPourUtilisateur(it)
                                    })
                            }
                            .onFailure {
                                // Creation failures show the exception message, or this generic
                                // text when the message is null.
                                erreurEnvoi.value = it.message
                                    ?: "Erreur lors de l'envoi de la demande."
                            }
                    }
                },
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
