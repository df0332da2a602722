/*
 * A supplier that the catalogue lists for some references of a price request while the request
 * does not consult it yet: its name and the references it carries.
 */
package com.quaneza.atelierpresto.ui

/** Fournisseur suggéré d'après le catalogue, avec les références de la demande qu'il distribue. */
data class SuggestionFournisseur(val nom: String, val refs: List<String>)
