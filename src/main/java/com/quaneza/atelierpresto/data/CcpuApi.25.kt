/*
 * Decodes purchase-order payloads from the CCPU API into the app's CommandeFournisseur model. The
 * private DTO binds each field to its payload key through SerialName, and defaults fill any
 * missing key, so a sparse payload still decodes. toCommande then builds the model object.
 */
package com.quaneza.atelierpresto.data

import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.StatutCommandeFournisseur
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Accès à l'API CCPU.
 */
object CcpuApi {

    // ── DTO : champs collés aux noms du payload (camelCase + cas mixte) ──

    @Serializable
    private data class CommandeFournisseurDto(
        val idcommande: Long = 0,
        @SerialName("sFournisseur") val fournisseur: String = "",
        @SerialName("date_commande") val dateCommande: String = "",
        @SerialName("total_ht") val totalHt: Double = 0.0,
        val redacteur: String = "",
        @SerialName("statut_commandes") val statut: String = "",
    ) {
        /**
         * The caller passes in the status, and the decoded statut string is not used. An
         * idcommande of 42 gives id "cmd-api-42" and numero 42. toInt keeps only the low 32 bits
         * of larger ids. Supplier and writer names are trimmed, and the date goes through isoToFr.
         */
        fun toCommande(statut: StatutCommandeFournisseur) =
            CommandeFournisseur(
                id = "cmd-api-$idcommande", numero = idcommande.toInt(),
                fournisseur = fournisseur.trim(), dateCommande = isoToFr(dateCommande),
                redacteur = redacteur.trim(), statut = statut, totalHt = totalHt,
            )
    }

}
