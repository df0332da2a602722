/*
 * Maps one JSON object of the CCPU payload onto Kotlin properties, with @SerialName linking each
 * differently spelled key to its property.
 */
package com.quaneza.atelierpresto.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

// Holds the serializable ToleDto data class, a nested record whose fields are read from
// and written to the CCPU API payload.
object CcpuApi {

    /**
     * Only idCCPU has no default, so every other key may be absent. As JsonPrimitive, commandeNum
     * and epaisseur accept either a JSON number or a string. Being private, the class is usable
     * only inside CcpuApi.
     */
    @kotlinx.serialization.Serializable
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
        val stock: Boolean = false
    )

}
