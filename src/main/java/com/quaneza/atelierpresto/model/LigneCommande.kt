/*
 * Derives type, diameter and grade from the free-text designation when the line is built, so the
 * line can be matched against a type, diameter and grade triple. Grade parsing depends on the type
 * found first.
 */
package com.quaneza.atelierpresto.model

/**
 * Une ligne du détail de commande.
 * Le type / le diamètre sont lus dans la désignation ; la nuance s'en déduit
 * via [NuanceTigeEcrou] selon le type (écrous ou tiges).
 */
data class LigneCommande(
    val designation: String,
    val ref: String = "",
    val quantite: Int,
    val prixHtUnite: Double,
    val noBl: String,
    val dateCommande: String,
    val dateLivraison: String
) {
    /**
     * Initializers run in declaration order, so type is set before nuance reads it; when no type
     * is recognised, nuance stays null.
     */
    val type: String? = parseType(designation)
    val diametre: String? = parseDiametre(designation)
    val nuance: NuanceTigeEcrou? = type?.let { parseNuance(designation, it) }

    /** Même type, même diamètre et même nuance. */
    fun correspondA(type: String, diametre: String, nuance: NuanceTigeEcrou) =
        memeDiametre(type, diametre) && this.nuance == nuance

    /**
     * The argument is normalised the same way as the parsed value: "030" becomes "30", which
     * matches a designation such as "TIGE M030".
     */
    fun memeDiametre(type: String, diametre: String): Boolean =
        this.type == type && this.diametre == diametre.trim().trimStart('0')

    companion object {
        private fun parseType(designation: String): String? {
            val d = designation.trim().uppercase()
            return when {
                d.startsWith("ECROU") -> "ECROUS"
                d.startsWith("TIGE") || d.startsWith("DECOUPE TIGE") -> "TIGES"
                else -> null
            }
        }

        /** Le M en contexte de dimension : « M30 », « M 12 » — pas la quantité. */
        private val DIAMETRE = Regex("""\bM\s*0*(\d{1,3})(?!\d)""")

        // Only the first match counts, and its digits come without leading zeros: "TIGE M 012 B7"
        // gives "12"; the result is null when no M-dimension appears.
        private fun parseDiametre(designation: String): String? =
            DIAMETRE.find(designation)?.groupValues?.get(1)

        private fun parseNuance(designation: String, type: String): NuanceTigeEcrou? {
            val d = designation.uppercase()
            fun has(pattern: String) = Regex(pattern).containsMatchIn(d)
            // Patterns are tried in order and the first hit wins, so a nut designation containing
            // both "2H" and "7L" gives H2.
            return if (type == "ECROUS") when {
                has("2H") -> NuanceTigeEcrou.H2
                has("7L") -> NuanceTigeEcrou.L7
                // Accepts "GR8", "GRADE 8", "GR. 8" or "A194-8", but not "GR 80".
                has("GR(ADE)?\\.?\\s*8(?!\\d)|A194\\s*-\\s*8(?!\\d)") -> NuanceTigeEcrou.GRADE_8
                else -> null
            } else when {
                has("B16") -> NuanceTigeEcrou.B16
                // The lookahead stops "B80" or "B70" from counting as B8 or B7.
                has("B8(?!\\d)") -> NuanceTigeEcrou.B8
                has("B7(?!\\d)") -> NuanceTigeEcrou.B7
                has("L7") -> NuanceTigeEcrou.L7_ALT
                else -> null
            }
        }
    }
}
