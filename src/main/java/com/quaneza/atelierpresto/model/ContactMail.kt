package com.quaneza.atelierpresto.model

/**
 * Un destinataire de mail. Contrairement à [ContactFournisseur], celui-ci peut référer
 * l'identité du contact par [idContact].
 */
data class ContactMail(
    val nom: String,
    val email: String,
    val idContact: Long? = null,
    val telephone: String = "",
    /** Civilité du contact, ou vide. */
    val civilite: String = "",
    val actif: Boolean = true,
) {
    /** Civilité suivie du nom : « M. Dupont », sans espace parasite si la civilité manque. */
    val nomAvecCivilite: String
        get() = listOf(civilite.trim(), nom.trim()).filter { it.isNotEmpty() }.joinToString(" ")
}
