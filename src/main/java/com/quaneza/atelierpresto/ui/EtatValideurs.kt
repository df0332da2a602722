/*
 * Tracks loading of the possible Valideur entries: in progress, ready holding them, or failed with
 * a message string.
 */
package com.quaneza.atelierpresto.ui

import com.quaneza.atelierpresto.model.Valideur

/** États de chargement de la liste des valideurs possibles. */
sealed interface EtatValideurs {
    data object Chargement : EtatValideurs
    /**
     * May hold an empty list.
     */
    data class Prets(val possibles: List<Valideur>) : EtatValideurs
    data class Erreur(val message: String) : EtatValideurs
}
