/*
 * Exposes the attachments of one price request as a suspending function object, so a caller can
 * run the lookup inside a coroutine.
 */
package com.quaneza.atelierpresto.ui

import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.model.PieceJointeCommande

internal class ChargerPiecesJointesCommande(private val idDemande: Long) : suspend () -> List<PieceJointeCommande>? {
        /**
         * The nullable result of CcpuApi is returned unchanged for the stored idDemande.
         */
        override suspend fun invoke(): List<PieceJointeCommande>? = CcpuApi.piecesJointesDemandePrix(idDemande)
    }
