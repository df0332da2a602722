/*
 * Shows a Compose dialog that approves a supplier order and can then email the order's writer, and
 * builds the HTML and plain-text bodies of that email. A click on the main button launches a
 * coroutine that runs the approval step once, then sends the mail built by messageApprobation
 * through GmailApi with the authorization from rememberGmailAuth. Four remembered state values
 * (the comment, the in-progress flag, the error and the approved flag) survive recomposition and
 * drive the button label and the footer error. If the mail fails after approval, the same button
 * becomes a resend that skips approval. onApprouvee fires when approval succeeds, and onTerminee
 * fires only when every step has succeeded.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaneza.atelierpresto.rememberGmailAuth
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.data.GmailApi
import com.quaneza.atelierpresto.data.Session
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.EnvoiCommande

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Dialogue d'approbation d'une commande fournisseur : approuve la commande puis peut prévenir
 * le rédacteur par mail, avec un commentaire facultatif.
 */
@Composable
fun ApprobationCommandeDialog(
    commande: CommandeFournisseur,
    onApprouvee: () -> Unit,
    onTerminee: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Read when the dialog composes and may be null; the name sent to the API and the name put in
    // the mail then fall back to an empty string through orEmpty.
    val approbateur = Session.utilisateur
    val scope = rememberCoroutineScope()
    // Authorization handle passed to every GmailApi.envoyer call made from this dialog.
    val gmail = rememberGmailAuth()
    val numero = formatNumeroCommande(commande.numero)

    // Trimmed so that a whitespace-only address counts as empty; an empty address means no mail is
    // sent, the body shows the warning text, and the button reads "Approuver sans mail".
    val emailRedacteur = commande.emailRedacteur.trim()
    val nomRedacteur = commande.redacteur.ifBlank { "le rédacteur" }
    // Kept in remember so typing survives recomposition; it is trimmed only when the mail is
    // built.
    var commentaire by remember { mutableStateOf("") }
    // Blocks double clicks because onClick returns early while it is set; the finally block clears
    // it whatever the outcome.
    var envoiEnCours by remember { mutableStateOf(false) }
    var erreur by remember { mutableStateOf<String?>(null) }
    // Never reset once true; it decides whether a click approves again or only resends the mail,
    // and it chooses the error prefix.
    var approuvee by remember { mutableStateOf(false) }

    DialogShell(
        title = "Approbation · N° $numero",
        subtitle = "${commande.fournisseur} · ${formatMontant(commande.totalHt, commande.devise.symbole)} HT",
        icon = AppIcons.send,
        onDismiss = onDismiss,
        maxWidth = 620.dp,
        maxHeight = 560.dp,
        footer = {
            erreur?.let { message ->
                Icon(AppIcons.alert, null, Modifier.size(16.dp), tint = danger)
                // With an error, the footer shows the icon and up to two lines of message; without
                // one, a weighted spacer pushes the buttons to the end.
                Spacer(Modifier.width(8.dp))
                Text(
                    message,
                    modifier = Modifier.weight(1f),
                    color = danger,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            } ?: Spacer(Modifier.weight(1f))
            Spacer(Modifier.width(12.dp))
            SoftButton(if (approuvee) "Fermer" else "Annuler", onDismiss, color = textSecondary, background = surfaceSoft)
            Spacer(Modifier.width(8.dp))
            GradientButton(
                texte = when {
                    // Branches are tested in order, so the in-progress states win: a resend in
                    // progress reads "Envoi…" and not "Renvoyer le mail".
                    envoiEnCours && approuvee -> "Envoi…"
                    envoiEnCours -> "Approbation…"
                    approuvee -> "Renvoyer le mail"
                    emailRedacteur.isEmpty() -> "Approuver sans mail"
                    else -> "Approuver"
                },
                onClick = {
                    if (envoiEnCours) return@GradientButton
                    envoiEnCours = true
                    erreur = null
                    scope.launch {
                        try {
                            // Un renvoi du mail ne refait pas l'approbation.
                            if (!approuvee) {
                                // Only orders whose id starts with "cmd-api-" are approved through
                                // the remote API; other orders are marked approved locally without
                                // a call.
                                if (commande.id.startsWith("cmd-api-")) {
                                    CcpuApi.approuverCommande(commande.numero, approbateur?.prenomNOM.orEmpty())
                                }
                                // Set before the mail step, so a mail failure still leaves the
                                // order approved and the next click only resends.
                                approuvee = true
                                // Skipped on later clicks because approuvee is already true, so
                                // the parent is told about approval at most once per dialog state.
                                onApprouvee()
                            }

                            if (emailRedacteur.isNotEmpty()) {
                                val (html, texte) = messageApprobation(
                                    c = commande,
                                    approbateur = approbateur?.nomComplet.orEmpty(),
                                    commentaire = commentaire.trim(),
                                )
                                // The mail goes only to the writer, with no cc and no attachments;
                                // commandeId carries the order number, not the id.
                                GmailApi.envoyer(
                                    EnvoiCommande(
                                        commande.numero,
                                        listOf(emailRedacteur),
                                        emptyList(),
                                        "Commande fournisseur N° $numero approuvée – ${commande.fournisseur}",
                                        html,
                                        texte,
                                        emptyList(),
                                    ),
                                    gmail,
                                )
                            }
                            // Reached only when approval and any mail have both succeeded; with no
                            // address, it follows approval directly.
                            onTerminee()
                        } catch (e: CancellationException) {
                            // Cancellation is rethrown so that leaving the composition stops the
                            // coroutine instead of showing it as an error.
                            throw e
                        } catch (t: Throwable) {
                            // The prefix follows approuvee at the moment of failure: an API error
                            // gives "Approbation impossible : …", and a mail error after approval
                            // gives "Commande approuvée, mais mail au rédacteur non envoyé : …".
                            val prefixe = if (approuvee) "Commande approuvée, mais mail au rédacteur non envoyé : " else "Approbation impossible : "
                            // Falls back to the exception class name, then to a generic text, so
                            // the footer message is never empty.
                            erreur = prefixe + (t.message ?: t::class.simpleName ?: "erreur inconnue")
                        } finally {
                            envoiEnCours = false
                        }
                    }
                },
                icon = AppIcons.send,
            )
        },
    ) {
        Text("Approuver cette commande ?", color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        // The comment field is offered only when a mail will go out, because the comment appears
        // nowhere but in the mail.
        if (emailRedacteur.isNotEmpty()) {
            Text(
                "$nomRedacteur sera prévenu(e) par mail ($emailRedacteur).",
                color = textSecondary,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(16.dp))
            ZoneTexte("Commentaire (facultatif, ajouté au mail)", commentaire, { commentaire = it }, false)
        } else {
            Text(
                "Adresse e-mail du rédacteur inconnue sur portail.example : $nomRedacteur ne sera pas prévenu(e) de l'approbation.",
                color = danger,
                fontSize = 13.sp,
            )
        }
    }
}

/**
 * Replaces & first so that the entities produced by the later replacements are not escaped twice;
 * here it is applied only to text placed inside elements, never inside attribute values.
 */
private fun escapeHtml(texte: String): String = texte
    .replace("&", "&amp;")
    .replace("<", "&lt;")
    .replace(">", "&gt;")

/**
 * Construit le mail (HTML et texte brut) prévenant le rédacteur de l'approbation de la commande.
 */
fun messageApprobation(
    c: CommandeFournisseur,
    approbateur: String,
    commentaire: String,
): Pair<String, String> {
    // Formatted once and reused by both bodies.
    val montant = formatMontant(c.totalHt, c.devise.symbole)
    // This fallback applies only to the sentence text; the "Approuvée par" row uses the raw
    // approbateur value, so a blank name shows there as a dash.
    val auteur = approbateur.ifBlank { "L'approbateur" }
    // One ordered list of label and value pairs feeds both the HTML table and the text list, so
    // the two bodies show the same fields in the same order.
    val rows = listOf(
        "Fournisseur" to c.fournisseur,
        "Affectation" to c.affectation,
        "Affaire n°" to c.affaire,
        "Vérifiée par" to c.validation.verificateur,
        "Approuvée par" to approbateur,
    )
    val html = buildString {
        append("<!DOCTYPE html>\n")
        append("<html lang=\"fr\">\n")
        append("<head>\n")
        append("    <meta charset=\"UTF-8\">\n")
        append("    <title>Commande approuvée PF ${c.numero}</title>\n")
        append("</head>\n")
        append("<body style=\"margin: 0; padding: 20px; background-color: #eef4f1; font-family: Arial, sans-serif; color: #1f2937;\">\n")
        append("    <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" style=\"max-width: 680px; margin: 0 auto; background-color: #ffffff; border-radius: 24px; border-collapse: separate; border: 1px solid #dfe7e2; overflow: hidden;\">\n")
        append("        <tr>\n            <td align=\"left\" style=\"background: linear-gradient(135deg, #065f46 0%, #10b981 100%); background-color: #065f46; padding: 35px 40px;\">\n")
        append("                <div style=\"display: inline-block; font-size: 11px; letter-spacing: 1px; text-transform: uppercase; padding: 6px 12px; border-radius: 20px; background-color: rgba(255,255,255,0.2); color: #ffffff; margin-bottom: 15px; font-weight: bold;\">\n")
        append("                    ENTREPRISE EXEMPLE • VALIDATION ACHAT\n")
        append("                </div>\n")
        append("                <h1 style=\"margin: 0; font-size: 28px; color: #ffffff; line-height: 1.2; font-weight: bold;\">\n")
        append("                    Commande approuvée<br>Commande PF ${c.numero}\n")
        append("                </h1>\n")
        append("                <p style=\"margin: 10px 0 0; font-size: 14px; color: #e1f5fe; line-height: 1.5;\">\n")
        append("                    Votre commande fournisseur a été approuvée : elle peut être envoyée au fournisseur.\n")
        append("                </p>\n            </td>\n        </tr>\n")
        append("        <tr>\n            <td style=\"padding: 35px 40px 20px;\">\n")
        append("                <p style=\"font-size: 15px; line-height: 1.6; color: #475569; margin: 0 0 25px;\">\n")
        append("                    Bonjour,<br><br>\n")
        append("                    ${escapeHtml(auteur)} a approuvé votre commande fournisseur. Retrouvez ci-dessous ses principaux éléments.\n")
        append("                </p>\n")
        append("                <div style=\"background-color: #f8fbf9; border: 1px solid #dfece5; border-radius: 18px; padding: 25px;\">\n                    <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">\n")
        // Every row except the last gets a bottom border: with five rows, indices 0 to 3 are
        // bordered and index 4 is not.
        rows.forEachIndexed { index, (label, value) ->
            val border = if (index < rows.lastIndex) " border-bottom: 1px solid #e5e7eb;" else ""
            append("                        <tr>\n                            <td width=\"150\" style=\"padding: 10px 0; font-size: 14px; color: #64748b; font-weight: bold;$border\">${escapeHtml(label)}</td>\n")
            // Each value is trimmed, and a blank value becomes an em dash before escaping, so an
            // empty field still fills its cell.
            append("                            <td style=\"padding: 10px 0; font-size: 14px; color: #0f172a; font-weight: bold;$border\">${escapeHtml(value.trim().ifBlank { "—" })}</td>\n                        </tr>\n")
        }
        append("                    </table>\n")
        append("                    <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" style=\"margin-top: 20px;\">\n                        <tr>\n                            <td style=\"background-color: #d1fae5; border: 1px solid #6ee7b7; border-radius: 14px; padding: 15px 20px;\">\n")
        append("                                <p style=\"margin: 0; font-size: 12px; color: #047857; text-transform: uppercase; font-weight: bold; letter-spacing: 0.5px;\">Montant total HT</p>\n")
        append("                                <p style=\"margin: 5px 0 0; font-size: 32px; color: #0f172a; font-weight: 800;\">${escapeHtml(montant)}</p>\n")
        append("                            </td>\n                        </tr>\n                    </table>\n                </div>\n")
        // The comment block is left out when the comment is blank; the dialog already passes it
        // trimmed.
        if (commentaire.isNotBlank()) {
            append("                <div style=\"margin-top: 20px; padding: 15px 20px; border-left: 4px solid #10b981; background-color: #f8fbf9; border-radius: 8px;\">\n")
            append("                    <p style=\"margin: 0; font-size: 12px; color: #047857; text-transform: uppercase; font-weight: bold; letter-spacing: 0.5px;\">Commentaire</p>\n")
            // The comment is escaped before newlines become br tags, so the inserted tags stay as
            // markup and a line break typed by the user shows as a line break.
            append("                    <p style=\"margin: 5px 0 0; font-size: 14px; color: #1f2937; line-height: 1.5; font-style: italic;\">${escapeHtml(commentaire).replace("\n", "<br>")}</p>\n                </div>\n")
        }
        append("            </td>\n        </tr>\n")
        append("        <tr>\n            <td style=\"padding: 0 40px 35px; font-size: 12px; color: #94a3b8; line-height: 1.5;\">\n")
        append("                Cet e-mail a été généré automatiquement par votre système de gestion.<br>\n")
        append("                Merci de ne pas répondre directement à ce message.\n")
        append("            </td>\n        </tr>\n    </table>\n</body>\n</html>\n")
    }
    // The plain-text alternative carries the same content as the HTML without escaping, since
    // nothing in it is read as markup.
    val texte = buildString {
        append("Bonjour,\n\n")
        append("$auteur a approuvé votre commande fournisseur PF ${c.numero} : elle peut être envoyée au fournisseur.\n\n")
        rows.forEach { (label, value) ->
            append("- $label : ${value.trim().ifBlank { "—" }}\n")
        }
        append("- Montant total HT : $montant\n")
        // The comment is appended as given, after a blank line, only when it is not blank.
        if (commentaire.isNotBlank()) append("\nCommentaire :\n$commentaire\n")
        append("\nCet e-mail a été généré automatiquement par votre système de gestion.\n")
        append("Merci de ne pas répondre directement à ce message.\n")
    }
    // Returned as html first and text second, which is the order the dialog destructures them in.
    return html to texte
}
