package com.quaneza.atelierpresto.model

/** Un événement de l'historique d'une commande. */
data class EvenementCommande(
    val horodatage: String,
    val auteur: String,
    val texte: String
)
