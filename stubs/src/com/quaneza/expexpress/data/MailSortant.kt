/*
 * Stand-in of the outgoing mail of the Expéditions module (package com.quaneza.expexpress, another
 * module of the maker, not here): the members that EnvoyerMail.kt and ui/MailExpExpress.kt read.
 */
package com.quaneza.expexpress.data

/** Un mail à envoyer : destinataires, copies, objet et texte brut. */
data class MailSortant(
    val destinataires: List<String>,
    val copies: List<String>,
    val objet: String,
    val texte: String,
)
