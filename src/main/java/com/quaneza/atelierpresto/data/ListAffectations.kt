/*
 * Makes a single request with no parameters and keeps the server's order, with no filtering.
 */
package com.quaneza.atelierpresto.data

import com.quaneza.atelierpresto.model.ElementReference
import io.ktor.client.call.body
import io.ktor.client.request.get

/**
 * GET /liste_affectation :
 * Returns each possible "affectation" as an [ElementReference] built from its id and name.
 */
suspend fun requeteAffectations():List<ElementReference> {
    val raw:List<CcpuApi.AffectationListeDto> = CcpuApi.client.get("${CcpuApi.BASE_URL}/liste_affectation").body()
    // Duplicate ids from the server stay as separate entries.
    return raw.map { ElementReference(it.idAffectation, it.nomAffectation) }
}
