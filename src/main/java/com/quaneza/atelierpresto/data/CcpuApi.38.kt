/*
 * Declares kotlinx.serialization row shapes for supplier and imputation lists, defaulting absent
 * JSON keys to zero or empty.
 */
package com.quaneza.atelierpresto.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * suspendu and sous_surveillance stay raw JsonElement, so any JSON type decodes for them.
 */
object CcpuApi {

    // region ---- DTO uniquement (suite) ----------------------------------------

    @Serializable private data class FournisseurListeDto(
        val idFournisseur: Long = 0L,
        @SerialName("nom_fournisseur") val nom: String = "",
        val suspendu: JsonElement? = null,
        @SerialName("sous_surveillance") val sousSurveillance: JsonElement? = null,
    )

    /**
     * idimputation has no SerialName, so its JSON key must match the property name exactly.
     */
    @Serializable private data class ImputationListeDto(
        val idimputation: Long = 0L,
        @SerialName("nom_site") val nomSite: String = "",
    )

}
