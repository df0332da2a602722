/*
 * Fetches the attachments of one supplier order from CcpuApi, using its number, through a
 * suspendable callable object.
 */
package com.quaneza.atelierpresto.ui

import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.PieceJointeCommande

internal class EnvoiCommandePiecesJointes(
    private val commande: CommandeFournisseur,
) {
    /**
     * Queries again on every call; nothing is cached.
     */
    suspend operator fun invoke(): List<PieceJointeCommande> = CcpuApi.piecesJointesCommande(commande.numero.toLong())
}
