/*
 * Posts the caller's JSON to the supplier list endpoint, decodes a list of supplier DTOs, and
 * reshapes each into an ElementReference so callers never handle the wire format.
 */
package com.quaneza.atelierpresto.data

import com.quaneza.atelierpresto.model.ElementReference
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

// Liste des fournisseurs via /liste_des_fournisseurs : chaque DTO devient un ElementReference
// (idFournisseur, nom, puis les indicateurs suspendu / sousSurveillance convertis en booléens)
suspend fun fetchFournisseursListe(payload: String): List<ElementReference> {
    val body = CcpuApi.client.post(CcpuApi.BASE_URL + "/liste_des_fournisseurs") {
        contentType(ContentType.Application.Json); setBody(payload)
    }.body<List<CcpuApi.FournisseurListeDto>>()
    // Order and count match the response, and an empty array gives an empty list.
    return body.map { ElementReference(it.idFournisseur, it.nom, CcpuApi.vrai(it.suspendu), CcpuApi.vrai(it.sousSurveillance)) }
}
