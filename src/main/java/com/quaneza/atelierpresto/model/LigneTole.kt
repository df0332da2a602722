/*
 * Reads a supplier order line as a steel sheet: the grade and thickness come from the reference,
 * and the dimensions or a tonnage come from the designation text. Every property is computed once,
 * at construction, in the order it is declared. So `dims` must come before thickness, dimension
 * and weight, and the weight must come before the price per tonne. `correspondA` lets callers pick
 * the line that matches a grade and thickness pair.
 */
package com.quaneza.atelierpresto.model

/**
 * Une ligne de commande interprétée comme tôle : nuance et épaisseur lues dans la référence,
 * dimensions et poids lus dans la désignation, prix ramené à la tonne.
 */
class LigneTole(val ligne: LigneCommande) {

    /** Nuance déduite de la référence (TAC → Multi 6, TAL → Allier), sinon null. */
    val nuance: ToleCategory? = REF.find(ligne.ref.trim().uppercase())?.groupValues?.get(1)
        ?.let { if (it == "TAC") ToleCategory.MULTI_6 else if (it == "TAL") ToleCategory.ALLIER else null }

    /** Dimensions « épaisseur, longueur, largeur » lues dans la désignation (mm). */
    private val dims: List<Int>? = DIMENSIONS.find(ligne.designation)?.groupValues?.drop(1)?.map { it.toInt() }

    /** Épaisseur (mm) : le nombre de la référence s’il est positif, sinon la première cote. */
    val epaisseur: Int? = REF.find(ligne.ref.trim().uppercase())?.groupValues?.get(2)?.toIntOrNull()?.takeIf { it > 0 }
        ?: dims?.get(0)

    /** Dimension au format « LON X LAR » (ex. « 2000 X 1000 »), ou null. */
    val dimension: String? = dims?.let { "${it[1]} X ${it[2]}" }

    /** Poids de la plaque en kg : calculé depuis les dimensions (densité acier), sinon texte « POIDS » (en tonnes). */
    val poidsPlaqueKg: Double? = dims?.let {
        // Thickness × length × width in mm³ × 7.85, divided by 10⁶, gives kg, rounded to the
        // nearest whole number. For example 10 × 2000 × 1000 gives 157 kg, and a unit price of 314
        // then gives 2000 per tonne.
        Math.rint((it[0].toDouble() * it[1] * it[2] * DENSITE_ACIER) / 1_000_000.0)
    } ?: POIDS.find(ligne.designation)?.groupValues?.get(1)?.replace(',', '.')?.toDoubleOrNull()?.times(1000)

    /** Prix HT unitaire ramené à la tonne (= prix unitaire / poids plaque), sinon null. */
    val prixHtTonne: Double? = poidsPlaqueKg?.takeIf { it > 0 && ligne.prixHtUnite > 0 }
        ?.let { Math.rint(ligne.prixHtUnite / (it / 1000.0) * 100) / 100 }

    /** Cette ligne correspond-elle à la paire nuance/épaisseur donnée ? */
    fun correspondA(nuance: ToleCategory, epaisseur: Int?): Boolean =
        this.nuance == nuance && epaisseur != null && this.epaisseur == epaisseur

    /**
     * The patterns are shared by every instance and built only once.
     */
    companion object {
        /** Densité de l’acier (kg/dm³), pour estimer le poids. */
        const val DENSITE_ACIER = 7.85
        /** Réf. nuance + épaisseur : TAC20, TAL6, TAC08… Zéros de tête ignorés. */
        private val REF = Regex("""^(TAC|TAL)0*(\d+)$""")
        /**
         * Three integers separated by x, X or ×, for example "10 x 2000 x 1000": thickness first,
         * then length, then width.
         */
        private val DIMENSIONS = Regex("""(\d+)\s*[xX×]\s*(\d+)\s*[xX×]\s*(\d+)""")
        /**
         * Case-insensitive, and a comma counts as the decimal point. "Poids: 0,5 T" gives 0.5,
         * which becomes 500 kg, but only when no dimensions were found.
         */
        private val POIDS = Regex("""POIDS\s*:?\s*(\d+(?:[.,]\d+)?)\s*T""", RegexOption.IGNORE_CASE)
    }
}
