/*
 * Posts the caller's JSON string to the price-request list endpoint via the shared CcpuApi client
 * and returns the decoded DTOs unmapped.
 */
package com.quaneza.atelierpresto.data

import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

// Liste des demandes de prix fournisseur : POST du payload JSON, réponse désérialisée en liste de DTO
internal suspend fun fetchDemandesPrixListe(payload: String): List<CcpuApi.DemandePrixListeDto> {
    val body = CcpuApi.client.post(CcpuApi.BASE_URL + "/liste_demande_prix_fournisseur") {
        // The string is sent as-is, so the caller must supply well-formed JSON.
        contentType(ContentType.Application.Json); setBody(payload)
    }.body<List<CcpuApi.DemandePrixListeDto>>()
    return body
}
