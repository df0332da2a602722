/*
 * Declares kotlinx.serialization models for two JSON record shapes, each nested privately inside
 * one object so only its members can decode into them. The first requires id_certif and lets every
 * other key be absent or null, with JsonPrimitive on mixed-type fields. The second substitutes
 * zero or an empty string for any missing key.
 */
package com.quaneza.atelierpresto.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

/**
 * As an internal object it limits everything here to the module, and its private nested classes
 * are reachable only from within CcpuApi.
 */
internal object CcpuApi {

    // ── Modèles de données ────────────────────────────────────────────────────

    // Les champs JsonPrimitive acceptent aussi bien une chaîne qu'un nombre
    @Serializable
    private data class CertifTigeEcrouDto(
        @SerialName("id_certif") val idCertif: Long,
        val repere: String? = null,
        @SerialName("num_cde") val numCde: JsonPrimitive? = null,
        @SerialName("date_cde") val dateCde: String? = null,
        @SerialName("date_livraison") val dateLivraison: String? = null,
        val diametre: JsonPrimitive? = null,
        val quantite: JsonPrimitive? = null,
        @SerialName("prix_uht") val prixUht: JsonPrimitive? = null,
        val nuance: Int? = null,
        @SerialName("pdf_certif") val pdfCertif: String? = null,
        @SerialName("tiges_ou_ecrous") val tigesOuEcrous: Int? = null,
        val imputation: Int? = null,
        @SerialName("num_bl") val numBl: JsonPrimitive? = null,
        val numCoule: JsonPrimitive? = null,
        val longueur: JsonPrimitive? = null
    )

    /**
     * Every property has a default, so a JSON object lacking any key, even id_bl, still decodes
     * with 0 or an empty string in its place. The property approbateur is bound to the key exactly
     * as spelled in its SerialName.
     */
    @Serializable
    private data class BonLivraisonDto(
        @SerialName("id_bl") val idBl: Long = 0,
        @SerialName("num_bl") val numBl: String = "",
        @SerialName("date_ajout") val dateAjout: String = "",
        val verificateur: String = "",
        @SerialName("apparobateur_bl") val approbateur: String = "",
        @SerialName("date_approbation") val dateApprobation: String = "",
        val etat: String = "",
        @SerialName("buff_pdf") val buffPdf: String = ""
    )

}
