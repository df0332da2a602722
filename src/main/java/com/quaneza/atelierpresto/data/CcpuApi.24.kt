/*
 * Describes the JSON shape of rod-or-nut certificate records through one private serializable
 * class nested in CcpuApi. kotlinx.serialization maps each snake_case key to a property through
 * SerialName. Keys absent from the input fall back to their null defaults, but a missing id_certif
 * makes decoding fail.
 */
package com.quaneza.atelierpresto.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

/**
 * The JsonPrimitive fields accept any JSON scalar, such as 12 or "12", and keep it unconverted.
 * The Int and String fields require that specific JSON type.
 */
object CcpuApi {

    // Certificate record for rods or nuts; every field except the id is optional in the JSON.
    @Serializable
    private data class CertifTigeEcrouDto(
        @SerialName("id_certif") val idCertif: Long,
        @SerialName("repere") val repere: String? = null,
        @SerialName("num_cde") val numCde: JsonPrimitive? = null,
        @SerialName("date_cde") val dateCde: String? = null,
        @SerialName("date_livraison") val dateLivraison: String? = null,
        @SerialName("diametre") val diametre: JsonPrimitive? = null,
        @SerialName("quantite") val quantite: JsonPrimitive? = null,
        @SerialName("prix_uht") val prixUht: JsonPrimitive? = null,
        @SerialName("nuance") val nuance: Int? = null,
        @SerialName("pdf_certif") val pdfCertif: String? = null,
        @SerialName("tiges_ou_ecrous") val tigesOuEcrous: Int? = null,
        @SerialName("imputation") val imputation: Int? = null,
        @SerialName("num_bl") val numBl: JsonPrimitive? = null,
        @SerialName("num_coule") val numCoule: JsonPrimitive? = null,
        @SerialName("longueur") val longueur: JsonPrimitive? = null
    )

}
