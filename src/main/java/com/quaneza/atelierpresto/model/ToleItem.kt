/*
 * Holds one steel plate order line with its purchase data, grade, site and certification flags,
 * and derives the minimum selling price per kilogram from the per-tonne purchase price.
 */
package com.quaneza.atelierpresto.model

/**
 * nuanceLabel defaults to the chosen grade's label but can be given apart from it; prixVenteMinKg
 * is stored as passed, never recomputed here.
 */
data class ToleItem(
    val id: String,
    val repere: String,
    val noCommande: String,
    val dateCommande: String,
    val dateLivraison: String,
    val noCoulee: String,
    val noOrdre: String,
    val site: SiteImputation = SiteImputation.SAINT_ROMAIN,
    val nuance: ToleCategory = ToleCategory.MULTI_6,
    val nuanceLabel: String = nuance.label,
    val epaisseur: Int,
    val nbrePlaques: Int,
    val dimension: String,
    val poidsPlaqueKg: Double,
    val poidsTotalCdeKg: Double,
    val noBl: String,
    val prixHtTonnes: Double,
    val prixVenteMinKg: Double,
    val isHorsStock: Boolean = false,
    val certifP265: Boolean = true,
    val certifP275: Boolean = true,
    val certifA516: Boolean = true,
    val certif10CrMo: Boolean = false,
    val certifInox: Boolean = false,
    val certifPremoul: Boolean = false
) {
    companion object {

        /**
         * Applied to the per-tonne purchase price: 850.0 x 1.30 = 1105.0, rounded to 1105 euros
         * per tonne, then divided by 1000 gives 1.105 per kg.
         */
        const val COEF_PRIX_VENTE_MINI = 1.30

        /**
         * Prix minimum de vente au kg, arrondi à l'entier en euros/tonne.
         * Formule : prix vente mini = prix achat HT tonnes x 1,3, arrondi à l'€ / tonne.
         */
        fun prixVenteMiniKg(prixHtTonne: Double): Double =
            kotlin.math.round(prixHtTonne * COEF_PRIX_VENTE_MINI) / 1000.0
    }

    /**
     * The exhaustive when ties every certification constant to one flag, so adding a constant
     * requires a new branch.
     */
    fun hasCertif(certif: ToleCertif): Boolean = when (certif) {
        ToleCertif.P265 -> certifP265
        ToleCertif.P275 -> certifP275
        ToleCertif.A516 -> certifA516
        ToleCertif.CR_MO -> certif10CrMo
        ToleCertif.INOX -> certifInox
        ToleCertif.PREMOULE -> certifPremoul
    }
}
