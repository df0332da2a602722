/*
 * Describes two JSON object shapes for kotlinx.serialization, where @SerialName links each JSON
 * key to its property name. In the second class, only pdfCertif has a default, so every other key
 * must be present when decoding, while num_cde and diametre are held as JsonPrimitive so they can
 * carry either a number or a string.
 */
package com.quaneza.atelierpresto.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

/**
 * Holds no state and only groups the nested serializable classes.
 */
object CcpuApi {

    /**
     * Every property has a default, so a missing key decodes to 0, 0.0 or an empty string instead
     * of failing.
     */
    @Serializable
    internal data class ProduitFournisseurDto(
        val idProduit: Long = 0,
        @SerialName("sFournisseur") val fournisseur: String = "",
        @SerialName("ref_produit") val ref: String = "",
        val designation: String = "",
        val prixAchat: Double = 0.0,
        @SerialName("sfamille") val famille: String = "",
        @SerialName("sSous_famille") val sousFamille: String = ""
    )

    // ── Certificats Tiges & Ecrous ────────────────────────────────────────────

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
