/*
 * Posts an already-serialized JSON payload to connect_atelier through the shared CcpuApi client
 * and returns the reply text unparsed.
 */
package com.quaneza.atelierpresto.data

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

/** Émet l'appel connect_atelier avec le payload JSON déjà construit et renvoie le corps de la réponse. */
suspend fun connecterAppel(payload: String): String {
    val resp = CcpuApi.client.post(CcpuApi.BASE_URL + "/connect_atelier") {
        // Declares JSON explicitly, since the body is handed over as a plain String.
        contentType(ContentType.Application.Json)
        setBody(payload)
    }
    return resp.bodyAsText()
}
