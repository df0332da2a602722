/*
 * Declares the serialized shape of a product record, with its purchase price, weight, codes,
 * supplier, family, photo and order history, whose properties are mapped to snake_case serial
 * names.
 */
package com.quaneza.atelierpresto.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object CcpuApi {

    /**
     * Every property has a default, so kotlinx.serialization fills an absent key with an empty
     * string, zero, false or an empty list instead of failing. Because the class is private, only
     * code inside CcpuApi can build or decode it.
     */
    @Serializable
    private data class FicheProduitDto(
        val reference: String = "",
        val libelle: String = "",
        val description: String = "",
        @SerialName("prix_achat_ht") val prixAchatHt: Double = 0.0,
        @SerialName("poids_kg") val poidsKg: Double = 0.0,
        val gencode: String = "",
        @SerialName("code_barre") val codeBarre: String = "",
        @SerialName("plus_au_catalogue") val plusAuCatalogue: Boolean = false,
        @SerialName("saisi_par") val saisiPar: String = "",
        @SerialName("saisi_le") val saisiLe: String = "",
        @SerialName("id_fournisseur") val idFournisseur: Long = 0,
        @SerialName("nom_fournisseur") val nomFournisseur: String = "",
        @SerialName("libelle_famille") val famille: String = "",
        @SerialName("libelle_sous_famille") val sousFamille: String = "",
        @SerialName("photo_base64") val photoBase64: String = "",
        @SerialName("historique_commandes") val historique: List<AchatProduitDto> = emptyList()
    )
}
