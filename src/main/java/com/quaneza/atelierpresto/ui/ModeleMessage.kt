/*
 * File-private message template holding display text, a subject and an HTML body.
 */
package com.quaneza.atelierpresto.ui

private class ModeleMessage(
    val titre: String,
    val description: String,
    val objet: String,
    val html: String
)
