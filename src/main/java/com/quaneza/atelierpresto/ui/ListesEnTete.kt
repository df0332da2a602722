/*
 * Holds two ElementReference lists, a chargement flag and an optional error. The defaults give
 * empty lists, chargement true and no error.
 */
package com.quaneza.atelierpresto.ui

import com.quaneza.atelierpresto.model.ElementReference

internal class ListesEnTete(
    val imputations: List<ElementReference> = emptyList(),
    val affectations: List<ElementReference> = emptyList(),
    val chargement: Boolean = true,
    val erreur: String? = null,
)
