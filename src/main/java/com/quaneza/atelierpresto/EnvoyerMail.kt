/*
 * Sends an outgoing mail with Gmail OAuth2 credentials by passing the mail, auth and user
 * unchanged to envoyerMailExpExpress.
 */
package com.quaneza.atelierpresto

import com.quaneza.atelierpresto.model.Utilisateur
import com.quaneza.atelierpresto.ui.envoyerMailExpExpress
import com.quaneza.expexpress.data.MailSortant

// ── ENVOI OAUTH2 GMAIL ───────────────────────────────────────────────────────
// Délègue l'envoi réel à envoyerMailExpExpress dans :ui.
suspend fun envoyerMail(mail: MailSortant, auth: GmailAuth, utilisateur: Utilisateur) {
    // With no try block, any exception from envoyerMailExpExpress reaches the caller.
    envoyerMailExpExpress(mail, auth, utilisateur)
}
