/*
 * Merges the results for one site into one list; the requests run as children of one coroutine
 * scope, so one failure cancels the others and fails the whole load.
 */
package com.quaneza.atelierpresto.data

import com.quaneza.atelierpresto.model.NuanceTigeEcrou
import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.model.TigeEcrouItem
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Charge les tiges/écrous de toutes les nuances pour un site donné (un appel par
 *  identifiant d'API, en parallèle), dédoublonnés par id et triés par id décroissant. */
internal class ListTigesEcrousAll(private val site: SiteImputation) {

    suspend operator fun invoke(): List<TigeEcrouItem> = coroutineScope {
        NuanceTigeEcrou.entries
            .flatMap { n -> n.apiIds.map { id -> async { CcpuApi.listTigesEcrous(id, n, site) } }  }
            .awaitAll().flatten()
            .distinctBy { it.id }
            .sortedByDescending { it.id.removePrefix("ccpu-").toLongOrNull() ?: 0L }
    }
}
