/*
 * Builds three private composables for the price-request sending dialog: its footer, the mail form
 * section, and the actions on an extra attachment row. The caller owns the MutableState objects
 * and passes them in, so the fields and the send routine read and write the same state. Editing
 * recipients clears erreurEnvoi. envoiEnCours and mailEnvoye, updated by envoyerDemandePrix,
 * choose the footer button's label.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mohamedrejeb.richeditor.model.RichTextState
import com.quaneza.atelierpresto.GmailAuth
import com.quaneza.atelierpresto.model.ContactMail
import com.quaneza.atelierpresto.model.FournisseurConsulte
import com.quaneza.atelierpresto.model.PieceJointe
import com.quaneza.atelierpresto.model.Utilisateur
import kotlinx.coroutines.CoroutineScope

/** Pied de la modale d'envoi de demande de prix : message d'erreur ou de blocage, et bouton d'envoi dont le libellé suit l'état de l'envoi. */
@Composable
internal fun RowScope.envoiDemandePrixDialogShellContent(
    bloquant: String?,
    piece: PieceJointe?,
    scope: CoroutineScope,
    idDemande: Long,
    liste: List<String>,
    message: RichTextState,
    utilisateur: Utilisateur?,
    gmail: GmailAuth,
    f: FournisseurConsulte,
    onEnvoyee: () -> Unit,
    onDismiss: () -> Unit,
    erreurEnvoi: MutableState<String?>,
    envoiEnCours: MutableState<Boolean>,
    mailEnvoye: MutableState<Boolean>,
    objet: MutableState<String>,
    autresPieces: MutableState<List<PieceJointe>>
) {
    // A send error takes precedence over the blocking reason, and when both are null the footer
    // gets null.
    val texte = erreurEnvoi.value ?: bloquant
    // The in-progress case is tested first, so a running send shows "Envoi…" even when mailEnvoye
    // is already true.
    val libelle = when {
        envoiEnCours.value -> "Envoi\u2026"
        mailEnvoye.value -> "R\u00e9essayer l'enregistrement"
        else -> "Envoyer au fournisseur"
    }
    // The MutableState arguments are not keys because the lambda passes the state objects
    // themselves, and envoyerDemandePrix reads their current values when it runs.
    val envoyer = remember(bloquant, piece, scope, idDemande, liste, message, utilisateur, gmail, f, onEnvoyee, onDismiss) {
        EnvoyerDemandePrix(
            bloquant, piece, scope, envoiEnCours, erreurEnvoi, idDemande, liste, message,
            utilisateur, gmail, f, onEnvoyee, onDismiss, mailEnvoye, objet, autresPieces
        )
    }
    PiedFormulaire(texte, libelle, envoyer, onDismiss)
}

/** Section du formulaire : destinataires, objet et message du mail. */
@Composable
internal fun ColumnScope.envoiFormSectionContent(
    erreurDestinataires: String?,
    message: RichTextState,
    remplir: Boolean,
    destinataires: MutableState<List<String>>,
    erreurEnvoi: MutableState<String?>,
    saisieDestinataires: MutableState<String>,
    liste: List<String>,
    suggestions: MutableState<List<ContactMail>>,
    objet: MutableState<String>
) {
    // This remember has no keys, so it keeps the first destinataires and erreurEnvoi objects and
    // relies on the caller passing the same instances on every recomposition.
    val onDestinataires = remember {
        { valeurs: List<String> ->
            destinataires.value = valeurs
            // Any edit to the recipients clears a previous send error, so an outdated message
            // stays off screen.
            erreurEnvoi.value = null
        }
    }
    val onSaisie = remember {
        { saisie: String ->
            saisieDestinataires.value = saisie
            erreurEnvoi.value = null
        }
    }
    // L'erreur sur les destinataires ne s'affiche que s'il y a des fournisseurs à consulter.
    ChampAdresses(
        "\u00c0",
        destinataires.value,
        onDestinataires,
        saisieDestinataires.value,
        onSaisie,
        Modifier.fillMaxWidth(),
        "adresse@fournisseur.fr",
        if (liste.isNotEmpty()) erreurDestinataires else null,
        suggestions.value
    )
    val onObjet = remember { { valeur: String -> objet.value = valeur } }
    FormField(
        "Objet",
        objet.value,
        onObjet,
        Modifier.fillMaxWidth(),
        singleLine = true
    )
    // When remplir is true, weight(1f) makes the editor take the column's remaining height, and it
    // receives 6 instead of 18.
    EditeurHtml(
        "Message",
        message,
        if (remplir) Modifier.weight(1f) else Modifier,
        if (remplir) 6 else 18,
        32,
        remplir = remplir
    )
    Text(
        "Votre signature est ajout\u00e9e automatiquement \u00e0 la fin du mail.",
        color = textSecondary,
        fontSize = 11.sp
    )
}

/** Actions d'une pièce jointe additionnelle : aperçu des PDF et retrait. */
@Composable
private fun RowScope.lignePieceContent(
    p: PieceJointe,
    ouvrirPdf: (ByteArray, String) -> Unit,
    autresPieces: MutableState<List<PieceJointe>>
) {
    // The suffix test ignores case, so "devis.PDF" also gets the preview button.
    if (p.nom.endsWith(".pdf", ignoreCase = true)) {
        val apercu = remember(ouvrirPdf, p) { { ouvrirPdf(p.contenu, p.nom) } }
        RoundIconButton(AppIcons.eye, apercu, "Aper\u00e7u", size = 32.dp)
    }
    // List minus removes only the first element equal to p, so with duplicate attachments each
    // click removes one copy.
    val retirer = remember(p) { { autresPieces.value = autresPieces.value - p } }
    RoundIconButton(AppIcons.trash, retirer, "Retirer", danger, size = 32.dp)
}
