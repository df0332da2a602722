/*
 * Fetches certificate data for one idCCPU, then turns the decoded DTO into a CertifTigeEcrou along
 * with the given item.
 */
package com.quaneza.atelierpresto.data

import com.quaneza.atelierpresto.model.CertifTigeEcrou
import com.quaneza.atelierpresto.model.TigeEcrouItem

import io.ktor.client.call.body
import io.ktor.client.request.get

suspend fun certifTigeEcrouLoad(idCCPU: Long, item: TigeEcrouItem): CertifTigeEcrou {
    val dto: CcpuApi.CertifTigeEcrouDto =
        CcpuApi.client.get("${CcpuApi.BASE_URL}/info_certif_tiges_ecrous/$idCCPU").body()
    // The item is never part of the request and is used only here, as the argument to toCertif.
    return dto.toCertif(item)
}
