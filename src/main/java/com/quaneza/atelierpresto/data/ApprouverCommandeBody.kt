/*
 * Posts a JSON string built by the caller to the order-approval endpoint and returns the response
 * body as raw, unparsed text.
 */
package com.quaneza.atelierpresto.data

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

suspend fun approuverCommandeBody(payload: String): String =
    CcpuApi.client.post("${CcpuApi.BASE_URL}/approbation_commande") {
        contentType(ContentType.Application.Json); setBody(payload)
    }.bodyAsText()
