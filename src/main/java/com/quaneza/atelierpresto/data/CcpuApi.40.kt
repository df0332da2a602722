/*
 * Holds a kotlinx-serializable model for one line of a price request; every field has a default,
 * so keys missing from the input decode to zero or empty values.
 */
package com.quaneza.atelierpresto.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The line model is private, so only code inside this object can build or decode it, and its id is
 * serialized under the key idligne.
 */
object CcpuApi {

    // =========================================================================
    // Modèles de données (DTO = "Data Transfer Object")
    // =========================================================================

    /** Une ligne d'une demande de prix. */
    @Serializable
    private data class LigneDemandePrixDto(
        // L'annotation @SerialName indique le nom exact du champ sérialisé.
        @SerialName("idligne") val idLigne: Long = 0L,
        val ref: String = "",
        val designation: String = "",
        val quantite: Double = 0.0,
    )

}
