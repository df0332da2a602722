/*
 * Describes a product record for kotlinx.serialization, kept private inside one object so only
 * that object's code can build or decode it.
 */
package com.quaneza.atelierpresto.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

object CcpuApi {

    /**
     * Every property has a default, so JSON missing a key decodes to an empty string, zero, false
     * or an empty list instead of failing. Order history stays raw JsonElement values.
     */
    @Serializable
    private data class FicheProduitDto(
        val reference: String = "",
        val libelle: String = "",
        val description: String = "",
        val prix_achat_ht: Double = 0.0,
        val poids_kg: Double = 0.0,
        val gencode: String = "",
        val code_barre: String = "",
        val plus_au_catalogue: Boolean = false,
        val saisi_par: String = "",
        val saisi_le: String = "",
        val id_fournisseur: Long = 0,
        val nom_fournisseur: String = "",
        val libelle_famille: String = "",
        val libelle_sous_famille: String = "",
        val photo_base64: String = "",
        val historique_commandes: List<JsonElement> = emptyList(),
    )

}
