/*
 * Maps one JSON delivery record, keyed by IDsiteSociete, into Kotlin properties for a company name
 * and address.
 */
package com.quaneza.atelierpresto.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object CcpuApi {
    /**
     * Missing keys decode to 0L or an empty string instead of failing, and only code inside
     * CcpuApi can use this class.
     */
    @Serializable
    private data class LivraisonDto(
        @SerialName("IDsiteSociete") val idSiteSociete: Long = 0L,
        @SerialName("NomSociete") val nomSociete: String = "",
        @SerialName("Adresse") val adresse: String = "",
        @SerialName("CodePostal") val codePostal: String = "",
        @SerialName("Ville") val ville: String = ""
    )
}
