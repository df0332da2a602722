/*
 * Sends a free-form outgoing message through GmailApi with no attachments, building an escaped
 * HTML body and a plain-text body from the same trimmed text, each followed by the user's
 * signature.
 */
package com.quaneza.atelierpresto.ui

import com.quaneza.atelierpresto.GmailAuth
import com.quaneza.atelierpresto.data.GmailApi
import com.quaneza.atelierpresto.model.EnvoiCommande
import com.quaneza.atelierpresto.model.Utilisateur
import com.quaneza.expexpress.data.MailSortant

suspend fun envoyerMailExpExpress(mail: MailSortant, gmail: GmailAuth, utilisateur: Utilisateur?) {
    val texte = mail.texte.replace("\r\n", "\n").trim()
    // Each line is escaped before the join so the inserted <br> tags stay markup; & goes first so
    // entities are not escaped twice, e.g. "a<b" and "c" become "a&lt;b<br>c".
    val html = texte.lines().joinToString("<br>") { ligne ->
        ligne
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
    }
    GmailApi.envoyer(
        EnvoiCommande(
            idCommande = 0,
            destinataires = mail.destinataires,
            copies = mail.copies,
            objet = mail.objet,
            messageHtml = mailSigneHtml(html, utilisateur),
            messageTexte = texte + signatureMailTexte(utilisateur),
            piecesJointes = emptyList()
        ),
        gmail
    )
}
