/*
 * Declares a singleton whose only member is a private serializable contact record, mapping
 * capitalized JSON keys onto Kotlin properties.
 */
package com.quaneza.atelierpresto.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Client minimal pour l'API CCPU partagée.
 */
object CcpuApi {

    /**
     * Every field has a default, so JSON missing a key still decodes, giving zero or empty text
     * instead of failing.
     */
    @Serializable
    private data class ContactDto(
        @SerialName("IDcontact") val idContact: Long = 0,
        @SerialName("NomComplet") val nomComplet: String = "",
        @SerialName("Email") val email: String = "",
        @SerialName("Telephone") val telephone: String = ""
    )

}
