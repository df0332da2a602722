/*
 * Tracks loading of a single PieceJointe: in progress, ready holding it, or failed with a message
 * string.
 */
package com.quaneza.atelierpresto.ui

import com.quaneza.atelierpresto.model.PieceJointe

/** État de chargement du bon de commande. */
sealed interface EtatBonCommande {
    data object Chargement : EtatBonCommande
    data class Pret(val piece: PieceJointe) : EtatBonCommande
    data class Erreur(val message: String) : EtatBonCommande
}
