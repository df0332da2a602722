/*
 * Fetches one certificate with a GET on info_certif_toles/{idCCPU} through the shared CcpuApi
 * client and builds a CertifTole from the reply.
 */
package com.quaneza.atelierpresto.data

import com.quaneza.atelierpresto.model.CertifTole
import com.quaneza.atelierpresto.model.ToleItem

import io.ktor.client.call.body
import io.ktor.client.request.get

import kotlinx.serialization.json.JsonObject

/**
 * Récupère le certificat tôle (info_certif_toles/{idCCPU}).
 * [item] est transmis à toCertifTole avec la réponse JSON.
 */
suspend fun fetchCertifTole(idCCPU: Long, item: ToleItem): CertifTole {
    val resp = CcpuApi.client.get("${CcpuApi.BASE_URL}/info_certif_toles/$idCCPU")
    // The body must decode as a JSON object; item is passed unchanged to the converter.
    return with(CcpuApi) { resp.body<JsonObject>().toCertifTole(item) }
}
