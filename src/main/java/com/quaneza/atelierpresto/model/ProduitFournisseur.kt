/*
 * One article of a supplier catalogue, as the catalogue lists of CcpuApi return it, with its
 * classification and the accent-blind search the catalogue screens filter on.
 */
package com.quaneza.atelierpresto.model

import java.text.Normalizer

/** Un article du catalogue fournisseur : référence, désignation, prix d'achat et classement. */
data class ProduitFournisseur(
    val ref: String,
    val designation: String,
    val prixAchat: Double,
    val famille: String = "",
    val sousFamille: String = "",
    val fournisseur: String = "",
    val idFournisseur: Long = 0,
    val idProduit: Long = 0,
) {
    /** Famille, puis sous-famille si elle est réelle (« Aucune » est ignorée), comme [FicheProduit.classement]. */
    val classement: String
        get() = listOf(famille, sousFamille.takeUnless { it.equals("Aucune", ignoreCase = true) }.orEmpty())
            .filter { it.isNotBlank() }.joinToString(" › ")

    /**
     * Vrai si chaque mot de la recherche figure, sans tenir compte des accents ni de la casse, dans
     * la référence, la désignation, la famille, la sous-famille ou le fournisseur. Une recherche
     * vide correspond à tous les articles.
     */
    fun correspond(recherche: String): Boolean {
        val champs = listOf(ref, designation, famille, sousFamille, fournisseur).map(::sansAccents)
        return sansAccents(recherche).split(Regex("\\s+")).filter { it.isNotEmpty() }
            .all { mot -> champs.any { it.contains(mot) } }
    }

    /** Vrai si la référence commence par [saisie], sans tenir compte des accents ni de la casse. */
    fun refCommencePar(saisie: String): Boolean = sansAccents(ref).startsWith(sansAccents(saisie))

    companion object {
        /** Le texte en minuscules, sans ses accents (« Écrou » → « ecrou »). */
        fun sansAccents(s: String): String =
            Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "")
    }
}
