/*
 * A suspending no-argument function object that returns the attachment types fetched from CcpuApi,
 * usable wherever a loader lambda is expected.
 */
package com.quaneza.atelierpresto.ui

import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.model.ElementReference

/** Charge la liste des types de pièce jointe. */
internal class ChargementTypesPiecesJointes : suspend () -> List<ElementReference> {
    override suspend fun invoke(): List<ElementReference> = CcpuApi.listeTypesPieceJointe()
}
