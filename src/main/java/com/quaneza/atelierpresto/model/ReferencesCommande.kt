package com.quaneza.atelierpresto.model

/**
 * Identifiants côté serveur d'une commande fournisseur : fournisseur, contact, imputation et
 * affectation, null tant qu'ils ne sont pas connus.
 */
data class ReferencesCommande(
    val idFournisseur: Long? = null,
    val idContact: Long? = null,
    val idImputation: Long? = null,
    val idAffectation: Long? = null,
)
