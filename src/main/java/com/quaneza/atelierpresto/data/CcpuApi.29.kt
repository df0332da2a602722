/*
 * Declares the JSON request and response shapes for supplier price requests and supplier orders,
 * all nested in one object with a shared Json instance. Private classes are the bodies for listing
 * requests, creating a request and generating a PDF, while internal classes describe a list row
 * and an order sheet. Every response field has a default, so missing keys decode to zero, empty
 * text, empty lists or null instead of failing.
 */
package com.quaneza.atelierpresto.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * DTOs et client des commandes et demandes de prix fournisseur.
 */

object CcpuApi {
    /**
     * Ignoring unknown keys lets decoding succeed when the server sends fields not declared here;
     * kotlinx.serialization would otherwise throw on any extra key.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The filter is sent nested under the key "filtre", not as top-level fields.
     */
    @Serializable private data class ListDemandesRequest(val filtre: FiltreDemandesDto)

    /**
     * None of these fields has a default or a SerialName, so all four must be given and are always
     * encoded under their Kotlin names.
     */
    @Serializable
    private data class CreeDemandeRequest(
        val idCommande: Long,
        val idFournisseur: Long,
        val modeEnvoi: String,
        val emailAutre: String
    )

    /**
     * A body without "result" decodes to null rather than throwing, so readers must check for
     * null.
     */
    @Serializable private data class CreeDemandeResponse(val result: ResultDto? = null)

    /**
     * The only field sent is the sheet identifier, under the key "idFiche".
     */
    @Serializable private data class PdfDmdPrxRequest(val idFiche: Long)

    /** Retour de la génération du PDF (champ "Resultat"). */
    @Serializable
    private data class PdfDmdPrxResponse(
        @SerialName("Resultat") val resultat: ResultatPdfDto? = null
    )

    /** Une ligne de la liste des demandes de prix fournisseur. */
    @Serializable
    internal data class DemandePrixListeDto(
        @SerialName("iddemande") val idDemande: Long = 0,
        @SerialName("date_demande") val dateDemande: String = "",
        @SerialName("objet") val objet: String = "",
        @SerialName("affaire") val affaire: String = "",
        @SerialName("redacteur") val redacteur: String = "",
        @SerialName("statut") val statut: String = "",
        @SerialName("nb_fournisseurs") val nbFournisseurs: Int = 0,
        @SerialName("nb_envois") val nbEnvois: Int = 0,
        /** N° de la commande fournisseur issue de cette demande (null si aucune). */
        @SerialName("idcommande") val idCommande: Long? = null
    )

    /** Fiche d'une commande fournisseur. */
    @Serializable
    internal data class FicheCommandeFournisseurDto(
        @SerialName("Succes") val succes: Boolean = false,
        @SerialName("MessageErreur") val messageErreur: String = "",
        @SerialName("DateCommande") val dateCommande: String = "",
        @SerialName("DateLivraisonPrevue") val dateLivraisonPrevue: String = "",
        @SerialName("TotalHT") val totalHt: Double = 0.0,
        @SerialName("Observations") val observations: String = "",
        @SerialName("RefFournisseur") val refFournisseur: String = "",
        @SerialName("IDAffectation") val idAffectation: Long = 0,
        @SerialName("LibelleAffectation") val libelleAffectation: String = "",
        @SerialName("NumAffaireArtemis") val numAffaire: String = "",
        val devise: Long = 0,
        @SerialName("sFournisseur") val fournisseur: FournisseurDto = FournisseurDto(),
        @SerialName("Livraison") val livraison: LivraisonDto = LivraisonDto(),
        @SerialName("Workflow") val workflow: WorkflowDto = WorkflowDto(),
        @SerialName("tabLignes") val lignes: List<LigneFicheDto> = emptyList()
    )

}
