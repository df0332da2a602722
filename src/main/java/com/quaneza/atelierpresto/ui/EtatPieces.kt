/*
 * Tracks loading of a PieceJointeCommande list: in progress, ready holding the pieces, or failed
 * with a message string.
 */
package com.quaneza.atelierpresto.ui

import com.quaneza.atelierpresto.model.PieceJointeCommande

/** États de chargement des pièces jointes d'une commande. */
sealed interface EtatPieces {
    data object Chargement : EtatPieces
    /**
     * May hold an empty list.
     */
    data class Pretes(val pieces: List<PieceJointeCommande>) : EtatPieces
    data class Erreur(val message: String) : EtatPieces
}
