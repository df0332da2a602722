package com.quaneza.atelierpresto.model

/** Contenu d'envoi d'une commande : destinataires, copies, objet, messages et pièces jointes. */
data class EnvoiCommande(
    val idCommande: Int,
    val destinataires: List<String>,
    val copies: List<String>,
    val objet: String,
    val messageHtml: String,
    val messageTexte: String,
    val piecesJointes: List<PieceJointe>
)
