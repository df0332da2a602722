/*
 * Suggests catalogue suppliers that carry a price request's references but were not consulted for
 * it. Supplier names are compared through one normalised key.
 */
package com.quaneza.atelierpresto.ui

import com.quaneza.atelierpresto.model.DemandePrix
import com.quaneza.atelierpresto.model.FournisseurConsulte
import com.quaneza.atelierpresto.model.LigneDemandePrix
import com.quaneza.atelierpresto.model.ProduitFournisseur

/**
 * Each run of characters outside a-z0-9 becomes one space, and the result is trimmed, so
 * punctuation and spacing differences between names vanish.
 */
private fun normaliserNom(s: String): String =
    ProduitFournisseur.sansAccents(s).replace(Regex("[^a-z0-9]+"), " ").trim()

internal fun memeNom(a: String, b: String): Boolean = normaliserNom(a) == normaliserNom(b)

/** Fournisseurs qui distribuent les refs de la demande mais absents de l'envoi. */
internal fun suggestionsFournisseurs(d: DemandePrix, catalogue: List<ProduitFournisseur>): List<SuggestionFournisseur> {
    // References are trimmed and lowercased, so catalogue matching ignores case and surrounding
    // spaces.
    val refs = d.lignes.map { it.ref.trim() }.filter { it.isNotBlank() }.map { it.lowercase() }.toSet()
    if (refs.isEmpty() || catalogue.isEmpty()) return emptyList()
    val consultes = d.fournisseurs.map { normaliserNom(it.nom) }.toSet()
    // Each supplier name comes from its first catalogue row. Suppliers covering more distinct
    // references come first, and ties are ordered by normalised name.
    return catalogue
        .filter { it.fournisseur.isNotBlank() && it.ref.trim().lowercase() in refs }
        .groupBy { normaliserNom(it.fournisseur) }
        .filterKeys { it.isNotBlank() && it !in consultes }
        .map { (_, lignes) ->
            SuggestionFournisseur(lignes.first().fournisseur, lignes.map { it.ref.trim() }.distinct())
        }
        .sortedWith(compareByDescending<SuggestionFournisseur> { it.refs.size }.thenBy { normaliserNom(it.nom) })
}
