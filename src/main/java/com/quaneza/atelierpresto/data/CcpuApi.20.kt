/*
 * Declares the JSON shapes for kotlinx.serialization, mapping snake_case keys onto Kotlin
 * properties.
 */
package com.quaneza.atelierpresto.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Private nesting means only code inside CcpuApi can use these types.
 */
object CcpuApi {
    /**
     * No property has a default, so decoding fails when any key, buffpdf included, is absent.
     */
    @Serializable
    private data class BonLivraisonDto(
        @SerialName("id_bl") val idBl: Long,
        @SerialName("num_bl") val numBl: String,
        @SerialName("date_ajout") val dateAjout: String,
        val verificateur: String,
        val approbateur: String,
        @SerialName("date_approbation") val dateApprobation: String,
        val etat: String,
        @SerialName("buffpdf") val buffPdf: String,
    )

    /**
     * Defaults make every key optional, so a missing key decodes as 0, 0.0 or an empty string.
     */
    @Serializable
    private data class AchatProduitDto(
        @SerialName("id_commande") val idCommande: Long = 0,
        @SerialName("date_commande") val dateCommande: String = "",
        val quantite: Double = 0.0,
        @SerialName("prix_vente") val prixVente: Double = 0.0,
    )

    /**
     * Same rule applies here: an entry without id_affectation decodes with id 0.
     */
    @Serializable
    private data class AffectationListeDto(
        @SerialName("id_affectation") val idAffectation: Long = 0,
        @SerialName("nom_affectation") val nomAffectation: String = "",
    )
}
