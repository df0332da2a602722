/*
 * Wraps HTTP calls to one server: two GETs that return a PDF's raw bytes, keyed by two path ids,
 * and a POST that sends a JSON string and returns the reply as text.
 */
package com.quaneza.atelierpresto.data

import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.http.ContentType
import io.ktor.http.contentType

object CcpuApi {

    suspend fun pdfBonCommande(idCommande: Long, idDevise: Long): ByteArray =
        client.get("$BASE_URL/edition_pdf_commande/$idCommande/$idDevise")
            .readRawBytes()

    suspend fun pdfDemandePrix(idDemande: Long, idFournisseur: Long): ByteArray =
        client.get("$BASE_URL/pdf_demande_prix/$idDemande/$idFournisseur")
            .readRawBytes()

    /**
     * endpoint is joined to BASE_URL after a slash, and payload is sent unchanged as the JSON
     * body.
     */
    suspend fun postSave(endpoint: String, payload: String): String =
        client.post("$BASE_URL/$endpoint") {
            contentType(ContentType.Application.Json)
            setBody(payload)
        }.bodyAsText()
}
