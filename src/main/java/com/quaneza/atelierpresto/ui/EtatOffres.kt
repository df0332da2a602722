/*
 * Tracks loading of a PieceJointe list: in progress, ready holding the pieces, or failed with a
 * message.
 */
package com.quaneza.atelierpresto.ui

import com.quaneza.atelierpresto.model.PieceJointe

/** États de chargement des offres (pièces jointes). */
sealed interface EtatOffres {
    data object Chargement : EtatOffres
    /**
     * May hold an empty list.
     */
    data class Pretes(val pieces: List<PieceJointe>) : EtatOffres
    data class Erreur(val message: String) : EtatOffres
}
