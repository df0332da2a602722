/*
 * Holds a supplier record with its postal address and status flags, writes the locality on one
 * line, and matches the record against free-text searches word by word.
 */
package com.quaneza.atelierpresto.model

/**
 * Fiche fournisseur, avec son adresse postale. Les champs d'adresse sont vides
 * lorsqu'ils ne sont pas renseignés.
 */
data class Fournisseur(
    val id: Long,
    val nom: String,
    val adresse: String = "",
    val codePostal: String = "",
    val ville: String = "",
    val pays: String = "",
    val suspendu: Boolean = false,
    // Fournisseur mis sous surveillance.
    val sousSurveillance: Boolean = false,
    val observation: String = ""
) {
    /** La localité sur une ligne (CP VILLE). */
    val localite: String
        get() = listOf(codePostal, ville).filter { it.isNotBlank() }.joinToString(" ")

    /**
     * Vrai si chaque mot de la recherche (séparés par des espaces) figure, sans tenir
     * compte de la casse, dans le nom, l'adresse, le code postal, la ville ou le pays.
     * Une recherche vide correspond à tous les fournisseurs.
     */
    fun correspond(recherche: String): Boolean {
        // Only these address fields are searched; observation and the flags never affect a match.
        val proprietes = listOf(nom, adresse, codePostal, ville, pays)
        // The search is trimmed before it is split on runs of whitespace, so no empty words
        // appear. A blank search gives an empty list, and all() then returns true.
        val mots = recherche.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        // Each word may match a different field, as a substring. For example, "lyon 690" matches
        // ville "Lyon" with codePostal "69003".
        return mots.all { mot -> proprietes.any { it.contains(mot, ignoreCase = true) } }
    }
}
