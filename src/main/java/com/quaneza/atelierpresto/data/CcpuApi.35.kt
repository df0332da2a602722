/*
 * Defines a private serializable record of one supplier, an optional contact and a send date,
 * keyed by snake_case field names.
 */
package com.quaneza.atelierpresto.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object CcpuApi {

    /**
     * Every property has a default, so decoding still succeeds when a key is absent; idcontact
     * alone may decode to null.
     */
    @Serializable
    private data class FournisseurConsulteDto(
        @SerialName("idfournisseur") val idFournisseur: Long = 0,
        @SerialName("nom_fournisseur") val nom: String = "",
        @SerialName("idcontact") val idContact: Long? = null,
        @SerialName("email_contact") val emailContact: String = "",
        @SerialName("date_envoi") val dateEnvoi: String = "",
    )

}
