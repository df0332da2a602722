/*
 * Describes the JSON body for saving a certificate for a batch of rods or nuts, with @SerialName
 * mapping camelCase properties to snake_case keys. JsonPrimitive lets num_cde and diametre hold
 * either a number or a string, while pdf_certif defaults to null when not given.
 */
package com.quaneza.atelierpresto.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

/**
 * Holds the certificate DTO as a private nested class, so only code inside CcpuApi can use it.
 */
object CcpuApi {

/**
 * Certificat d'un lot de tiges ou d'écrous.
 * numCde et diametre peuvent être un nombre ou une chaîne ; pdf_certif est facultatif.
 */
@Serializable
private data class SaveCertifTigeEcrouDto(
    @SerialName("id_certif") val idCertif: Long?,
    val repere: String,
    @SerialName("num_cde") val numCde: JsonPrimitive,
    @SerialName("date_cde") val dateCde: String,
    @SerialName("date_livraison") val dateLivraison: String,
    val diametre: JsonPrimitive,
    val quantite: Int,
    @SerialName("prix_uht") val prixUht: Double,
    val nuance: Int,
    @SerialName("nuance_txt") val nuanceTxt: String,
    @SerialName("tiges_ou_ecrous") val tigesOuEcrous: Int,
    val imputation: Int,
    @SerialName("num_bl") val numBl: String,
    @SerialName("num_coule") val numCoule: String,
    @SerialName("valeur_du_lot") val valeurDuLot: Double,
    val longueur: Int,
    @SerialName("pdf_certif") val pdfCertif: String? = null
)
}
