/*
 * Posts a caller-built JSON string to the supplier-orders list endpoint through the shared CcpuApi
 * client and decodes the reply as ListeCommandesFournisseursDto.
 */
package com.quaneza.atelierpresto.data

import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

internal suspend fun listeCommandesFournisseursReponse(payload: String): CcpuApi.ListeCommandesFournisseursDto =
    CcpuApi.client.post("${CcpuApi.BASE_URL}/liste_commandes_fournisseurs") {
        contentType(ContentType.Application.Json)
        // The payload is sent as given, so it must already be valid JSON.
        setBody(payload)
    }.body()
