/*
 * Describes the serializable shape of a supplier order sheet result: a success flag and error
 * message, header fields, and nested supplier, delivery, workflow and line objects.
 */
package com.quaneza.atelierpresto.data

import kotlinx.serialization.Serializable

object CcpuApi {

    /**
     * Every property has a default, so kotlinx.serialization can decode a payload that omits any
     * field; for example, a missing succes reads as false.
     */
    @Serializable
    private data class FicheCommandeFournisseurDto(
        val succes: Boolean = false,
        val messageErreur: String = "",
        val dateCommande: String = "",
        val dateLivraisonPrevue: String = "",
        val totalHt: Double = 0.0,
        val observations: String = "",
        val refFournisseur: String = "",
        val idAffectation: Long = 0,
        val libelleAffectation: String = "",
        val numAffaire: String = "",
        val devise: Long = 0,
        val fournisseur: FournisseurDto = FournisseurDto(),
        val livraison: LivraisonDto = LivraisonDto(),
        val workflow: WorkflowDto = WorkflowDto(),
        val lignes: List<LigneFicheDto> = emptyList(),
    )
}
