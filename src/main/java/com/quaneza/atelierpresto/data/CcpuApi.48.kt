/*
 * Describes the JSON shapes of two kinds of CCPU records and turns sheet records into ToleItem
 * models. Both DTOs are private to CcpuApi, so they can only be decoded and used inside it. Fields
 * whose JSON type can vary are kept as JsonPrimitive and parsed later. Missing optional keys fall
 * back to their defaults instead of failing decoding.
 */
package com.quaneza.atelierpresto.data

import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.model.ToleCategory
import com.quaneza.atelierpresto.model.ToleItem
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Serves as a namespace for the DTOs. The object holds no state.
 */
object CcpuApi {

    /**
     * Diameter, quantity and length stay JsonPrimitive so that either a JSON number or a quoted
     * string decodes.
     */
    @Serializable
    private data class TigeEcrouDto(
        val idCCPU: Long,
        val repere: String = "",
        val type: String = "",
        @SerialName("num_cde") val numCde: String? = null,
        @SerialName("date_commande") val dateCommande: String? = null,
        @SerialName("livre_le") val livreLe: String? = null,
        @SerialName("nUance") val nuance: String? = null,
        val diametre: JsonPrimitive? = null,
        @SerialName("diametre_txt") val diametreTxt: String? = null,
        val quantite: JsonPrimitive? = null,
        val longueur: JsonPrimitive? = null,
    )

    /**
     * idCCPU has no default, so a record without it fails decoding. The JSON key "epasseur" is
     * read into epaisseur as spelled.
     */
    @Serializable
    private data class ToleDto(
        val idCCPU: Long,
        val repere: String = "",
        @SerialName("nUance") val nuance: String? = null,
        @SerialName("commande_num") val commandeNum: JsonPrimitive? = null,
        @SerialName("date_commande") val dateCommande: String? = null,
        @SerialName("date_livraison") val dateLivraison: String? = null,
        @SerialName("num_ordre") val numOrdre: String? = null,
        @SerialName("num_coule") val numCoule: String? = null,
        @SerialName("epasseur") val epaisseur: JsonPrimitive? = null,
        val stock: Boolean = false,
    ) {
        /**
         * The id becomes "ccpu-" plus idCCPU. The thickness is parsed as a Double and then
         * truncated, so "12.7" gives 12, and null or non-numeric text gives 0. A blank nuance
         * falls back to the category label. The unnamed values fill ToleItem's parameters by
         * position, so reordering its constructor would shift them.
         */
        fun toItem(nuanceCode: ToleCategory, site: SiteImputation) = ToleItem(
            id = "ccpu-$idCCPU",
            repere = repere.trim(),
            // un numéro de commande « 0 » est traité comme vide
            commande = commandeNum?.contentOrNull?.trim()?.let { if (it == "0") "" else it }.orEmpty(),
            dateCommande = isoToFr(dateCommande),
            dateLivraison = isoToFr(dateLivraison),
            couleur = (numCoule ?: "").trim(),
            numOrdre = (numOrdre ?: "").trim(),
            site = site,
            nuance = nuanceCode,
            nuanceRaw = nuance?.trim()?.takeIf { it.isNotEmpty() } ?: nuanceCode.label,
            epaisseur = epaisseur?.contentOrNull?.toDoubleOrNull()?.toInt() ?: 0,
            0,
            "",
            0.0,
            0.0,
            "",
            0.0,
            0.0,
            stock = stock,
            false,
            false,
            false,
        )
    }

}
