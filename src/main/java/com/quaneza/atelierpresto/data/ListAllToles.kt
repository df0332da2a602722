/*
 * Gathers the sheets of every nuance for one site, with one concurrent CCPU request per
 * ToleCategory, then merges them.
 */
package com.quaneza.atelierpresto.data

import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.model.ToleCategory
import com.quaneza.atelierpresto.model.ToleItem
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Récupère en parallèle les tôles de toutes les catégories (nuances) via l'API CCPU
 * pour le site donné, puis les fusionne sans doublons (par id) et les trie par
 * id numérique décroissant.
 */
suspend fun listAllToles(site: SiteImputation): List<ToleItem> = coroutineScope {
    // A failed request cancels the others and the whole call throws; the first item with each id
    // wins; an id such as ccpu-42 sorts as 42, and a non-numeric id sorts as 0.
    ToleCategory.entries.map { nuance ->
        async { CcpuApi.listToles(nuance, site) }
    }.awaitAll().flatten().distinctBy { it.id }.sortedByDescending { it.id.removePrefix("ccpu-").toLongOrNull() ?: 0L }
}
