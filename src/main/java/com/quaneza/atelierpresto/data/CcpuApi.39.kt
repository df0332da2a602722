/*
 * Describes one order line as read from serialized data; with kotlinx.serialization, a missing key
 * decodes to an empty string or zero, and three snake_case keys map to camelCase properties.
 */
package com.quaneza.atelierpresto.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The line type is private, so only code inside this object can use it.
 */
object CcpuApi {

    // One order line: reference, designation, unit price excl. tax, quantity,
    // delivery note number, order date and delivery date.
    @Serializable
    private data class LigneCommandeDto(
        val ref      : String = "",
        val designation: String = "",
        val prixuht  : Double = 0.0,
        val qte      : Double = 0.0,
        @SerialName("num_bl") val numBl: String = "",
        @SerialName("date_commande")   val dateCommande: String = "",
        @SerialName("date_livraison")  val dateLivraison: String = ""
    )

}
