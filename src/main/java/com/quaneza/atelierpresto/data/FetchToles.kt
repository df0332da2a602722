/*
 * Fetches the sheets of one nuance at one site from the CCPU API and converts each received DTO
 * into a ToleItem.
 */
package com.quaneza.atelierpresto.data

import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.model.ToleCategory
import com.quaneza.atelierpresto.model.ToleItem
import io.ktor.client.call.body
import io.ktor.client.request.get

/**
 * GET /liste_toles_atelier/{nuance_id}/{site_id} : tôles de la nuance pour le site, converties en [ToleItem].
 */
suspend fun getToles(nuance: ToleCategory, site: SiteImputation):List<ToleItem> {
    val raw:List<CcpuApi.ToleDto> = CcpuApi.client.get("${CcpuApi.BASE_URL}/liste_toles_atelier/${nuance.apiId}/${site.apiId}").body()
    // The server's order is kept, and an empty JSON list gives an empty result.
    return raw.map {
        it.toItem(nuance, site)
    }
}
