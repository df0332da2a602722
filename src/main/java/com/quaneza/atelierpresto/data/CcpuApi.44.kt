/*
 * Declares a serializable order-attachment record that maps snake_case JSON keys onto properties,
 * with defaults so that absent keys decode to null or empty strings.
 */
package com.quaneza.atelierpresto.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object CcpuApi {

    /**
     * Private, so only code inside CcpuApi can use it; extension has no SerialName, so its JSON
     * key stays "extension".
     */
    @Serializable
    private data class PieceJointeCommandeDto(
        /* Identifiant de la pièce.*/
        @SerialName("idpiece")
        val idPiece: Long? = null,
        /* Nom de la pièce.*/
        @SerialName("nom_piece")
        val nom: String = "",
        /* Type de la pièce. */
        @SerialName("type_piece")
        val type: String = "",
        /* Contenu de la pièce.*/
        @SerialName("piece_jointe")
        val contenu: String = "",
        /* Extension de la pièce.*/
        val extension: String = "",
    )
}
