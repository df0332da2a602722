/*
 * Message template of the order-sending dialog: display text, a subject and an HTML body.
 */
package com.quaneza.atelierpresto.ui

internal class ModeleMessage(
    val titre: String,
    val description: String,
    val objet: String,
    val html: String
)
