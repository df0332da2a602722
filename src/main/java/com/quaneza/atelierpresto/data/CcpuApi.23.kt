/*
 * Declares a kotlinx.serialization model for one JSON certificate record, keyed by a required
 * numeric idCertif with every other field optional.
 */
package com.quaneza.atelierpresto.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

/**
 * Several fields are typed JsonPrimitive, so each can arrive as a JSON string or number without
 * failing decoding. Absent keys fall back to null defaults, and only idCertif must be present.
 */
object CcpuApi {
    // ------------------------------------------------------------------
    // DTOs
    // ------------------------------------------------------------------

    @Serializable
    private data class CertifTigeEcrouDto(
        val idCertif: Long,
        val repere: String? = null,
        val numCde: JsonPrimitive? = null,
        val dateCde: String? = null,
        val dateLivraison: String? = null,
        val diametre: JsonPrimitive? = null,
        val quantite: JsonPrimitive? = null,
        val prixUht: JsonPrimitive? = null,
        val nuance: Int? = null,
        val pdfCertif: String? = null,
        val tigesOuEcrous: Int? = null,
        val imputation: Int? = null,
        val numBl: JsonPrimitive? = null,
        val numCoule: JsonPrimitive? = null,
        val longueur: JsonPrimitive? = null
    )

}
