package com.quaneza.atelierpresto.model

/** Ligne de l'historique des derniers achats d'un produit. */
data class AchatProduit(
    val idCommande: Long,
    val date: String,
    val quantite: Double,
    val prixUnitaire: Double,
)
