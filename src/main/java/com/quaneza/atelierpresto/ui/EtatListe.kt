/*
 * Tracks loading of an ElementReference list: in progress, ready holding the list, or failed with
 * a message.
 */
package com.quaneza.atelierpresto.ui

import com.quaneza.atelierpresto.model.ElementReference

/** États de chargement d'une liste d'éléments. */
sealed interface EtatListe {
    data object Chargement : EtatListe
    /**
     * An empty list is still a ready state.
     */
    data class Prete(val elements: List<ElementReference>) : EtatListe
    data class Erreur(val message: String) : EtatListe
}
