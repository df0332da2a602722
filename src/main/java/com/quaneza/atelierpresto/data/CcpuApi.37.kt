/*
 * Describes the supplier records the API returns for kotlinx.serialization decoding: snake_case
 * JSON keys map onto Kotlin properties, and the suspension and surveillance flags stay raw JSON
 * elements, null when absent, for later interpretation.
 */
package com.quaneza.atelierpresto.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Singleton namespace whose supplier DTO is private, so only code inside CcpuApi can decode or
 * build it.
 */
object CcpuApi {

    /** Fournisseur tel que renvoyé par l'API ; chaque clé absente prend sa valeur par défaut. */
    @Serializable
    private data class FournisseurGlobalDto(
        @SerialName("idfournisseur") val idFournisseur: Long = 0,
        @SerialName("nom_fournisseur") val nom: String = "",
        @SerialName("adresse") val adresse: String = "",
        @SerialName("code_postal") val codePostal: String = "",
        @SerialName("ville") val ville: String = "",
        @SerialName("pays") val pays: String = "",
        @SerialName("suspendu") val suspendu: JsonElement? = null,
        @SerialName("sous_surveillance") val sousSurveillance: JsonElement? = null,
        @SerialName("observation") val observation: String = ""
    )
}
