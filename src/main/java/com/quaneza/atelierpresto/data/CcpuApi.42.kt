/*
 * Declares a private kotlinx.serialization DTO sorting supplier orders into four status lists;
 * each list defaults to empty, so a payload lacking one still decodes.
 */
package com.quaneza.atelierpresto.data

import kotlinx.serialization.Serializable

/**
 * The DTO is private, so only code inside this object can decode into it.
 */
object CcpuApi {

    /*
     * Supplier orders grouped by their status: in drafting, to verify,
     * to approve and in progress.
     */
    @Serializable
    private data class ListeCommandesFournisseursDto(
        val tabRedaction: List<CommandeFournisseurDto> = emptyList(),
        val tabAVerifier: List<CommandeFournisseurDto> = emptyList(),
        val tabAApprouver: List<CommandeFournisseurDto> = emptyList(),
        val tabEnCours: List<CommandeFournisseurDto> = emptyList()
    )

}
