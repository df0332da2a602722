/*
 * Fetches the piece-jointe types from CcpuApi and maps them to ElementReference entries.
 */
package com.quaneza.atelierpresto.data

import com.quaneza.atelierpresto.model.ElementReference

import io.ktor.client.call.body
import io.ktor.client.request.get

/**
 * Blank libelle entries are dropped before mapping, and kept labels are trimmed, so " Devis "
 * becomes "Devis".
 */
suspend fun listeTypesPieceJointeAppel(): List<ElementReference> =
    CcpuApi.client.get("${CcpuApi.BASE_URL}/liste_type_piece_jointe")
        .body<List<CcpuApi.TypePieceJointeDto>>()
        .filter { it.libelle.isNotBlank() }
        .map { ElementReference(it.idType, it.libelle.trim()) }
