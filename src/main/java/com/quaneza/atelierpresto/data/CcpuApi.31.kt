/*
 * Declares private kotlinx.serialization classes inside CcpuApi that map two JSON payloads, a
 * supplier order form and a price request form, onto typed Kotlin fields, with a default for every
 * field so a missing key decodes instead of failing.
 */
package com.quaneza.atelierpresto.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object CcpuApi {
    /**
     * Keys are capitalised through SerialName, except devise, which has none and so is read from
     * the lowercase key "devise". When Succes is absent it decodes as false, and MessageErreur as
     * an empty string.
     */
    @Serializable
    private data class FicheCommandeFournisseurDto(
        @SerialName("Succes") val succes: Boolean = false,
        @SerialName("MessageErreur") val messageErreur: String = "",
        @SerialName("DateCommande") val dateCommande: String = "",
        @SerialName("DateLivraisonPrevue") val dateLivraisonPrevue: String = "",
        @SerialName("TotalHT") val totalHT: Double = 0.0,
        @SerialName("Observations") val observations: String = "",
        @SerialName("RefFournisseur") val refFournisseur: String = "",
        @SerialName("IDAffectation") val idAffectation: Long = 0,
        @SerialName("LibelleAffectation") val libelleAffectation: String = "",
        @SerialName("NumAffaireArtemis") val numAffaireArtemis: String = "",
        val devise: Long = 0,
        @SerialName("sFournisseur") val fournisseur: FournisseurDto = FournisseurDto(),
        @SerialName("Livraison") val livraison: LivraisonDto = LivraisonDto(),
        @SerialName("Workflow") val workflow: WorkflowDto = WorkflowDto(),
        @SerialName("tabLignes") val lignes: List<LigneCommandeFournisseurDto> = emptyList(),
    )

    /**
     * Keys here are lowercase snake_case, unlike the order DTO. idImputation and idCommande are
     * nullable and default to null, so an absent key and a JSON null both give null, whereas
     * idDemande falls back to 0.
     */
    @Serializable
    private data class FicheDemandePrixDto(
        @SerialName("iddemande") val idDemande: Long = 0,
        @SerialName("date_demande") val dateDemande: String = "",
        val objet: String = "",
        val affaire: String = "",
        @SerialName("idimputation") val idImputation: Long? = null,
        @SerialName("date_reponse_souhaitee") val dateReponseSouhaitee: String = "",
        val observations: String = "",
        val redacteur: String = "",
        val statut: String = "",
        @SerialName("idcommande") val idCommande: Long? = null,
        val lignes: List<LigneDemandePrixDto> = emptyList(),
        val fournisseurs: List<FournisseurConsulteDto> = emptyList(),
    )

}
