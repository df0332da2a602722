/*
 * Maps CCPU stud-and-nut certification records between the app's TigeEcrouItem and the API's JSON
 * shapes. For writing, the private save DTO is built from an item through its companion factory,
 * adding an optional id and PDF bytes, numeric codes and a computed amount. For reading, the API
 * DTO is decoded with lenient defaults and turned back into an item by toItem, using the nuance
 * code and site the caller supplies. Both directions share the type strings TIGES, TIGES_ECROUS
 * and ECROUS.
 */
package com.quaneza.atelierpresto.data

import com.quaneza.atelierpresto.model.NuanceTigeEcrou
import com.quaneza.atelierpresto.model.RepereGenerator
import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.model.TigeEcrouItem
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.math.round
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Certifications de tiges & écrous (tiges écrous) CCPU.
 */
object CcpuApi {

    /**
     * noCommande and diametre are JsonPrimitive so each can go out as either a JSON number or a
     * string, whichever numberOrText returns.
     */
    @Serializable
    private class SaveCertifTigeEcrouDto(
        val idCCPU: Long?,
        val repere: String,
        val noCommande: JsonPrimitive,
        val dateCommande: String?,
        val dateLivraison: String?,
        val diametre: JsonPrimitive,
        val quantite: Int,
        val prixHtUnite: Double,
        val nuance: Int, // code nuance numérique
        val nuanceLabel: String, // libellé de la nuance
        val typeCode: Int, // 1=écrous, 2=TIGES, 3=TIGES+ECROUS
        val siteId: Int,
        val noExpeditionBl: String,
        val noCoulee: String,
        val montant: Double, // quantite × prixHtUnite arrondi au centime
        val longueur: Int, // TIGES+ECROUS uniquement, sinon 0
        // PDF certificat, base64
        val pdf: String?,
    ) {
        companion object {
            /**
             * typeCode maps "TIGES" to 2, "TIGES_ECROUS" to 3 and any other string to 1.
             * nuanceCode.apiIds must be non-empty, since first() throws otherwise. Rounding
             * montant to cents removes float noise: 3 × 0.1 gives 0.30000000000000004, ×100 rounds
             * to 30, /100 gives 0.3. A non-numeric longueur becomes 0, and a null pdf stays null.
             */
            @OptIn(ExperimentalEncodingApi::class)
            fun from(item: TigeEcrouItem, idCCPU: Long?, pdf: ByteArray?) = SaveCertifTigeEcrouDto(
                idCCPU = idCCPU,
                repere = item.repere,
                noCommande = numberOrText(item.noCommande),
                // Dates FR converties au format WebDev.
                dateCommande = frToWebDev(item.dateCommande),
                dateLivraison = frToWebDev(item.dateLivraison),
                diametre = numberOrText(item.diametre),
                quantite = item.quantite,
                prixHtUnite = item.prixHtUnite,
                nuance = item.nuanceCode.apiIds.first().toInt(),
                nuanceLabel = item.nuance,
                typeCode = when (item.type) { "TIGES" -> 2; "TIGES_ECROUS" -> 3; else -> 1 },
                siteId = item.site.apiId,
                noExpeditionBl = item.noExpeditionBl,
                noCoulee = item.noCoulee,
                montant = round(item.quantite * item.prixHtUnite * 100) / 100,
                longueur = if (item.type == "TIGES_ECROUS") item.longueur.toIntOrNull() ?: 0 else 0,
                pdf = pdf?.let { Base64.Default.encode(it) },
            )
        }
    }

    /**
     * Ligne de certification tige/écrou telle que lue depuis l'API CCPU.
     */
    @Serializable
    internal data class TigeEcrouDto(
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
    ) {
        fun toItem(nuanceCode: NuanceTigeEcrou, site: SiteImputation): TigeEcrouItem {
            // The "ccpu-" prefix keeps server ids apart from other item ids, e.g. idCCPU 42 gives
            // "ccpu-42".
            val id = "ccpu-$idCCPU"
            val repereValue = repere.trim()
            val numCdeValue = (numCde ?: "").trim()
            val dateCommandeFr = isoToFr(dateCommande)
            val livreLeFr = isoToFr(livreLe)
            // Nuance vide ou identique au type : libellé du code nuance.
            val nuanceLabel = nuance?.trim()
                ?.takeIf { it.isNotEmpty() && !it.equals(type.trim(), ignoreCase = true) }
                ?: nuanceCode.label
            // Diamètre brut, sinon texte sans son préfixe « M ».
            val diametreValue = diametre?.contentOrNull?.trim()
                ?: (diametreTxt ?: "").removePrefix("M").trim()
            // Decimals are truncated ("12.7" gives 12); null or non-numeric text gives 0.
            val quantiteValue = quantite?.contentOrNull?.toDoubleOrNull()?.toInt() ?: 0
            // Repère « T+E… » ou type composé « …+… » : tiges et écrous.
            val typeValue = when {
                // This check must come before the "T" test, or a type "T+E" would be classed as
                // TIGES. A repere such as "t+e..." forces TIGES_ECROUS whatever the type.
                repere.trim().startsWith("T+E", ignoreCase = true) || type.contains('+') -> "TIGES_ECROUS"
                // "Tige" gives TIGES; an empty type or "Ecrou" falls through to ECROUS.
                type.trim().startsWith("T", ignoreCase = true) -> "TIGES"
                else -> "ECROUS"
            }
            // When the API length is absent or unusable, it is derived from the untrimmed repere
            // instead.
            val longueurValue = longueurOrNull(longueur) ?: RepereGenerator.longueurOf(repere)
            // Arguments are positional, so their order must match TigeEcrouItem's constructor; the
            // two empty strings and 0.0 fill values this DTO never reads from the API.
            return TigeEcrouItem(
                id,
                repereValue,
                numCdeValue,
                dateCommandeFr,
                livreLeFr,
                site,
                nuanceLabel,
                nuanceCode,
                diametreValue,
                quantiteValue,
                "",
                "",
                0.0,
                typeValue,
                longueurValue,
            )
        }
    }
}
