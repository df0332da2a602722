/*
 * Declares a private serializable record that maps a JSON reply's success flag, error message and
 * client credentials to Kotlin properties, each defaulting to false or empty when absent.
 */
package com.quaneza.atelierpresto.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The record is private, so only code inside this object can decode into it.
 */
object CcpuApi {
    // Gmail client configuration: desktop client id and secret, and web client id.
    @Serializable
    private data class ConfigGmailDto(
        @SerialName("Succes") val succes: Boolean = false,
        @SerialName("MessageErreur") val messageErreur: String = "",
        @SerialName("client_id_bureau") val clientIdBureau: String = "",
        @SerialName("client_secret_bureau") val clientSecretBureau: String = "",
        @SerialName("client_id_web") val clientIdWeb: String = ""
    )
}
