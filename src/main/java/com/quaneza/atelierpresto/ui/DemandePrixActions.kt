/*
 * Builds the dialog that sends a price request to one consulted supplier, with recipients,
 * subject, an editable HTML body and the request PDF. Remembered MutableState holders are shared
 * between the footer composable, which sends, and the body composable, which edits. Edits made in
 * the body therefore change what the footer sends. One LaunchedEffect loads address suggestions
 * once, and another regenerates the PDF each time the chargements counter changes. On every
 * recomposition the recipient list and a single blocking reason (veto) are recomputed from the
 * current state.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.mohamedrejeb.richeditor.model.RichTextState
import com.quaneza.atelierpresto.rememberGmailAuth
import com.quaneza.atelierpresto.rememberPdfOpener
import com.quaneza.atelierpresto.renderPdfFirstPage
import com.quaneza.atelierpresto.safePdfFileName
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.data.Session
import com.quaneza.atelierpresto.model.ContactMail
import com.quaneza.atelierpresto.model.DemandePrix
import com.quaneza.atelierpresto.model.FournisseurConsulte
import com.quaneza.atelierpresto.model.PieceJointe
import java.util.concurrent.CancellationException

// Échappe &, < et > pour insérer du texte dans le HTML du message.
private fun htmlEchappe(t: String): String =
    t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

@Composable
fun EnvoiDemandePrixDialog(
    d: DemandePrix,
    f: FournisseurConsulte,
    onEnvoyee: () -> Unit,
    onDismiss: () -> Unit,
) {
    // A request without an id composes nothing, because the id is needed for the subject, the PDF
    // file name, the title and both API calls.
    val idDemande = d.id ?: return
    val utilisateur = Session.utilisateur
    val scope = rememberCoroutineScope()
    val gmail = rememberGmailAuth()
    val ouvrirPdf = rememberPdfOpener()

    // --- Formulaire ---
    val destinataires =
        remember {
            // Prefilled with the supplier's contact address only if it is still valid once
            // trimmed. Otherwise the list starts empty and the "Indiquez l'adresse du fournisseur"
            // error shows.
            mutableStateOf(listOfNotNull(f.emailContact.trim().takeIf { emailValide(it) }))
        }
    val saisieDestinataires = remember { mutableStateOf("") }
    val suggestions = remember { mutableStateOf<List<ContactMail>>(emptyList()) }
    // For example, id 42 and objet " Vannes " give "Demande de prix N° 42 – Vannes".
    val objet = remember { mutableStateOf("Demande de prix N° $idDemande – ${d.objet.trim()}") }

    // Corps pré-rempli : salutation, demande, remerciements, signature de l'utilisateur —
    // éditable avant l'envoi.
    val message =
        remember {
            // remember has no keys, so the body is built only at first composition and later
            // recompositions keep the user's edits.
            RichTextState().setHtml(
                buildString {
                    append("<p>Bonjour,</p><p><br></p>")
                    append("<p>Pouvez-vous nous faire parvenir votre meilleure offre de prix ")
                    append("pour les articles listés dans la demande jointe")
                    if (d.dateReponseSouhaitee.isNotBlank()) {
                        // The date is escaped because it goes into HTML. The closing period is
                        // appended whether or not the date is present.
                        append(", si possible avant le ${htmlEchappe(d.dateReponseSouhaitee)}")
                    }
                    append(".</p><p><br></p>")
                    append("<p>Merci de préciser vos délais de livraison.</p><p><br></p>")
                    append("<p>Cordialement</p>")
                    // The bold signature is added only when a user is in session and the full name
                    // is not blank.
                    utilisateur?.nomComplet?.takeIf { it.isNotBlank() }?.let { nom ->
                        append("<p><b>${htmlEchappe(nom)}</b></p>")
                    }
                },
            )
        }

    // Pièces jointes autres que le PDF de la demande.
    val autresPieces = remember { mutableStateOf<List<PieceJointe>>(emptyList()) }

    // Choix des autres pièces ouvert ?
    val choixPieces = remember { mutableStateOf(false) }

    // PDF de la demande, aperçu de sa première page et erreur de génération éventuelle.
    val pdf = remember { mutableStateOf<PieceJointe?>(null) }
    val apercu = remember { mutableStateOf<ImageBitmap?>(null) }
    val erreurPdf = remember { mutableStateOf<String?>(null) }

    // Clé de la génération du PDF : la changer relance la génération.
    val chargements = remember { mutableStateOf(0) }
    // Envoi en cours / message de résultat (erreur ou succès) dans le pied de page.
    val envoiEnCours = remember { mutableStateOf(false) }
    val erreurEnvoi = remember { mutableStateOf<String?>(null) }
    val mailEnvoye = remember { mutableStateOf(false) }

    // Suggestions d'adresses : contacts mail du fournisseur ; en cas d'échec, liste vide.
    LaunchedEffect(Unit) {
        // Any failure of the lookup leaves an empty suggestion list rather than an error.
        suggestions.value = runCatching {
            CcpuApi.emailsContactsFournisseur(f.idFournisseur)
        }.getOrDefault(emptyList())
    }

    // Génération du PDF de la demande pour ce fournisseur.
    LaunchedEffect(chargements.value) {
        // The previous PDF, preview and error are cleared first. During regeneration the veto then
        // reads "Génération du PDF…" instead of offering a stale file.
        pdf.value = null
        apercu.value = null
        erreurPdf.value = null
        try {
            val octets = CcpuApi.pdfDemandePrix(idDemande, f.idFournisseur)
            // A failed preview render does not block sending: apercu stays null and the PDF is
            // still attached.
            apercu.value = runCatching { renderPdfFirstPage(octets) }.getOrNull()
            pdf.value = PieceJointe(
                safePdfFileName("Demande_de_prix_$idDemande.pdf"),
                octets,
                true,
            )
        } catch (e: CancellationException) {
            throw e // ne jamais traiter une annulation comme une erreur d'affichage
        } catch (e: Throwable) {
            // The error text falls back from the exception message, to the exception's class name,
            // to "Erreur inconnue".
            erreurPdf.value = e.message ?: (e::class.simpleName ?: "Erreur inconnue")
        }
    }

    // Adresses prêtes à figurer dans le mail : confirmées + brouillon du champ saisie.
    val aEnvoyer = (destinataires.value + (saisieDestinataires.value.adresses()))
        .distinctBy { it.lowercase() }

    // Erreur sur les destinataires : aucune adresse, ou une adresse invalide.
    val erreurDestinataires = when {
        aEnvoyer.isEmpty() -> "Indiquez l'adresse du fournisseur"
        aEnvoyer.any { !emailValide(it) } -> "Adresse e-mail invalide"
        else -> null
    }
    // Motif bloquant l'envoi : destinataires, puis objet, puis PDF de la demande.
    val veto =
        erreurDestinataires ?: when {
            // Recipient errors take precedence over this check, and the subject is checked before
            // the PDF, so only the first blocking reason is shown.
            objet.value.isBlank() -> "Indiquez l'objet du message"
            // A missing PDF gives a different reason depending on its state: it failed if
            // erreurPdf is set, otherwise it is still generating.
            pdf.value == null ->
                if (erreurPdf.value != null) {
                    "Le PDF de la demande n'a pas pu être généré"
                } else {
                    "Génération du PDF…"
                }
            else -> null
        }
    // The title says "Renvoi" when the supplier is already marked as sent, otherwise "Envoi".
    val titre = "${if (f.envoyee) "Renvoi" else "Envoi"} de la demande de prix N° $idDemande"

    // The footer receives the PDF and veto computed in this composition. It therefore sees the
    // same blocking reason and attachment that the body displays.
    DialogShell(
        title = titre,
        subtitle = f.nom,
        icon = AppIcons.send,
        onDismiss = onDismiss,
        maxWidth = 1600.dp,
        Dp.Infinity,
        true,
        footer = {
            // ── Pied de page : motif bloquant et envoi ──
            envoiDemandePrixDialogShellContent(
                bloquant = veto,
                piece = pdf.value,
                scope = scope,
                idDemande = idDemande,
                liste = aEnvoyer,
                message = message,
                utilisateur = utilisateur,
                gmail = gmail,
                f = f,
                onEnvoyee = onEnvoyee,
                onDismiss = onDismiss,
                erreurEnvoi = erreurEnvoi,
                envoiEnCours = envoiEnCours,
                mailEnvoye = mailEnvoye,
                objet = objet,
                autresPieces = autresPieces,
            )
        },
        content = {
            // ── Corps : destinataires, objet, message, pièces jointes et aperçu du PDF ──
            envoiCorps { envoiDemandePrixDialogContent(
                idDemande = idDemande,
                erreurDestinataires = erreurDestinataires,
                message = message,
                destinataires = destinataires,
                erreurEnvoi = erreurEnvoi,
                saisieDestinataires = saisieDestinataires,
                liste = aEnvoyer,
                suggestions = suggestions,
                objet = objet,
                piece = pdf.value,
                ouvrirPdf = ouvrirPdf,
                erreurPdf = erreurPdf,
                chargements = chargements,
                autresPieces = autresPieces,
                choixPieces = choixPieces,
                apercu = apercu,
            ) }
        },
    )
}
