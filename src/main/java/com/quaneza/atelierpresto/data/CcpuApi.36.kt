/*
 * Defines two kotlinx.serialization shapes for supplier records, one read from PascalCase JSON
 * keys with a nested contact, the other from snake_case keys with status fields.
 */
package com.quaneza.atelierpresto.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

object CcpuApi {

    /**
     * Every property has a default, so a key missing from the JSON decodes to 0, an empty string
     * or a default contact.
     */
    @Serializable
    private data class FournisseurDto(
        @SerialName("IDfournisseur") val idFournisseur: Long = 0,
        @SerialName("Nom") val nom: String = "",
        @SerialName("Adresse") val adresse: String = "",
        @SerialName("CodePostal") val codePostal: String = "",
        @SerialName("Ville") val ville: String = "",
        @SerialName("Pays") val pays: String = "",
        @SerialName("sContact") val contact: ContactDto = ContactDto(),
    )

    /**
     * The two status fields stay raw JsonElement, accepting any JSON type, and are null when
     * absent.
     */
    @Serializable
    internal data class FournisseurGlobalDto(
        @SerialName("idfournisseur") val idFournisseur: Long = 0,
        @SerialName("nom_fournisseur") val nom: String = "",
        val adresse: String = "",
        @SerialName("code_postal") val codePostal: String = "",
        val ville: String = "",
        val pays: String = "",
        val suspendu: JsonElement? = null,
        @SerialName("sous_surveillance") val sousSurveillance: JsonElement? = null,
        val observation: String = "",
    )

}
