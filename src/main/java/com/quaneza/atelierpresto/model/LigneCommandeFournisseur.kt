/*
 * Holds one supplier purchase line and computes its discounted pre-tax total.
 */
package com.quaneza.atelierpresto.model

/** Une ligne de la commande d'achat fournisseur. */
data class LigneCommandeFournisseur(
    val id: String,
    val ref: String = "",
    val designation: String = "",
    val quantite: Double = 0.0,
    val prixHtUnite: Double = 0.0,
    val remise: Double = 0.0 // %
) {
    /**
     * remise is a percentage: a quantity of 10 at 5.0 with remise 20 gives 40.0.
     */
    val totalHt: Double get() = quantite * prixHtUnite * (1 - remise / 100)
}
