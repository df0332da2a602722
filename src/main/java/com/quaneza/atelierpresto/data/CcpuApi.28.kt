/*
 * Holds the serializable row types used to decode list responses of contacts and price requests
 * from JSON. Every field has a default, so a missing key decodes to zero, an empty string or null.
 * Contact rows become ContactMail objects through toContact.
 */
package com.quaneza.atelierpresto.data

import com.quaneza.atelierpresto.model.ContactMail
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

object CcpuApi {
    /**
     * The actif field is kept as a raw JsonElement so the one field can accept any JSON value.
     */
    @Serializable
    internal data class ContactListeDto(
        val idcontact: Long = 0,
        val civilite: String = "",
        @SerialName("prenom_nom") val prenomNom: String = "",
        val email: String = "",
        val telephone: String = "",
        val actif: JsonElement? = null,
    ) {
        // A missing or null "actif" counts as active.
        fun estActif(): Boolean = actif == null || actif is JsonNull || actif.vrai()

        /**
         * The name is trimmed and inner runs of whitespace collapse to one space, so " Jean
         * DUPONT " becomes "Jean DUPONT".
         */
        fun toContact(): ContactMail = ContactMail(
            prenomNom.trim().replace(Regex("\\s+"), " "),
            email.trim(),
            idcontact,
            telephone.trim(),
            civilite.trim(),
            estActif(),
        )
    }

    /**
     * Only idCommande is nullable, so a missing key leaves it null rather than 0.
     */
    @Serializable
    internal data class DemandePrixListeDto(
        @SerialName("iddemande") val idDemande: Long = 0,
        @SerialName("date_demande") val dateDemande: String = "",
        val objet: String = "",
        val affaire: String = "",
        val redacteur: String = "",
        val statut: String = "",
        @SerialName("nb_fournisseurs") val nbFournisseurs: Int = 0,
        @SerialName("nb_envois") val nbEnvois: Int = 0,
        @SerialName("idcommande") val idCommande: Long? = null,
    )
}
