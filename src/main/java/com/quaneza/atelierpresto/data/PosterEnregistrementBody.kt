/*
 * Posts a caller-built JSON string to an endpoint path joined onto CcpuApi.BASE_URL through the
 * shared CcpuApi.client.
 */
package com.quaneza.atelierpresto.data

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * POST JSON avec réponse en **texte**.
 */
suspend fun posterEnregistrementBody(endpoint: String, payload: String): String {
    val urlString = "${CcpuApi.BASE_URL}/$endpoint"
    val response = CcpuApi.client.post(urlString) {
        contentType(ContentType.Application.Json)
        setBody(payload)
    }
    // No deserialization happens here: the caller receives the server's reply as an unparsed
    // string.
    return response.bodyAsText()
}
