/*
 * Declares a private serializable DTO for a fiche line, whose JSON key ref_commande is read into
 * ref.
 */
package com.quaneza.atelierpresto.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object CcpuApi {
    /**
     * Every field has a default, so decoding still succeeds when any key is absent.
     */
    @Serializable private data class LigneFicheDto(
        val idLigne: Long = 0, @SerialName("ref_commande") val ref: String = "",
        val designation: String = "", val quantite: Double = 0.0, val remise: Double = 0.0,
        val prixUht: Double = 0.0,
    )
}
