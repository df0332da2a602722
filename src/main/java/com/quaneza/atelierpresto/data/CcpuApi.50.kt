/*
 * Holds kotlinx.serialization classes for attachment types, validators and a drafting,
 * verification and approval workflow record. Every property has a default, so JSON keys that are
 * absent decode to empty strings, zero or false; @SerialName maps the differently spelled keys.
 */
package com.quaneza.atelierpresto.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializable DTOs for attachment types, validators and workflow data.
 */
object CcpuApi {

    /**
     * The id is read from the JSON key idtype, while libelle uses its own property name as the
     * key.
     */
    @Serializable
    internal data class TypePieceJointeDto(
        @SerialName("idtype") val idType: Long = 0L,
        val libelle: String = "",
    )

    /**
     * The two role flags are independent booleans, so one validator may be both verifier and
     * approver.
     */
    @Serializable
    internal data class ValideurDto(
        @SerialName("sPrenom_nom")  val nom: String = "",
        @SerialName("sEmail")       val email: String = "",
        @SerialName("bVerificateur") val verificateur: Boolean = false,
        @SerialName("bApprobateur") val approbateur: Boolean = false,
    )

    // ── Workflow rédacteur / vérificateur / approbateur ──────────────────────

    @Serializable
    private data class WorkflowDto(
        @SerialName("Redacteur")             val redacteur: String = "",
        @SerialName("DateHeureRedaction")    val dateHeureRedaction: String = "",
        @SerialName("Verificateur")          val verificateur: String = "",
        @SerialName("DateHeureVerification") val dateHeureVerification: String = "",
        @SerialName("Approbateur")           val approbateur: String = "",
        @SerialName("DateHeureApprobation")  val dateHeureApprobation: String = "",
        @SerialName("ExpediteurMail")        val expediteurMail: String = "",
        @SerialName("DateHeureEnvoiMail")    val dateHeureEnvoiMail: String = "",
        val adresseMailRedacteur: String = "",
    )

}
