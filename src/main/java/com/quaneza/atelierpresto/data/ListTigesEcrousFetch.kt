/*
 * Loads the items for one API identifier at one site with a single GET, and tags each returned DTO
 * with the given nuance and site.
 */
package com.quaneza.atelierpresto.data

import com.quaneza.atelierpresto.model.NuanceTigeEcrou
import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.model.TigeEcrouItem
import io.ktor.client.call.body
import io.ktor.client.request.get

internal class ListTigesEcrousFetch(private val nuanceApiId: Int, private val site: SiteImputation, private val nuance: NuanceTigeEcrou) {

    suspend operator fun invoke(): List<TigeEcrouItem> {
        val client = CcpuApi.client
        // The path takes the nuance API id first, then the site's apiId.
        val resp = client.get("${CcpuApi.BASE_URL}/liste_ccpu_tiges_ecrous/$nuanceApiId/${site.apiId}")
        return resp.body<List<CcpuApi.TigeEcrouDto>>().map { it.toItem(nuance, site) }
    }
}
