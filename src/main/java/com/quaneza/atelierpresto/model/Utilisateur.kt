package com.quaneza.atelierpresto.model

import kotlinx.serialization.Serializable

/**
 * Serializable user record; only login is required, all other fields have defaults, so partial
 * data still decodes.
 */
@Serializable
data class Utilisateur(
    val login: String,
    val nom: String = "",
    val prenom: String = "",
    val email: String = "",
    val fonction: String = "",
    val redacteur: Boolean = false,
    val verificateur: Boolean = false,
    val approbateur: Boolean = false,
    val droitModif: Boolean = false,
    val administrateur: Boolean = false,
    val actif: Boolean = true
) {
    /**
     * Blank parts are dropped but not trimmed; both blank falls back to login.
     */
    val nomComplet: String get() = listOf(prenom, nom).filter { it.isNotBlank() }.joinToString(" ").ifBlank { login }

    /**
     * Trims both parts and uppercases the surname, e.g. "Anne" and "dupont" give "Anne DUPONT".
     */
    val prenomNOM: String get() = listOf(prenom.trim(), nom.trim().uppercase())
        .filter { it.isNotEmpty() }
        .joinToString(" ").ifBlank { login }

    val estAdmin: Boolean get() = administrateur

    /**
     * Takes the first trimmed character of each part; with neither, login "jdoe" gives "JD".
     */
    val initiales: String get() = listOf(prenom, nom)
        .mapNotNull { it.trim().firstOrNull()?.uppercaseChar() }
        .joinToString("").ifEmpty { login.take(2).uppercase() }

    /**
     * Labels follow a fixed order; administrateur and actif never appear.
     */
    val droits: List<String> get() = listOfNotNull(
        if (redacteur) "Rédacteur" else null,
        if (verificateur) "Vérificateur" else null,
        if (approbateur) "Approbateur" else null,
        if (droitModif) "Modification des commandes" else null
    )
}
