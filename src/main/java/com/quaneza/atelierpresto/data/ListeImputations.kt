/*
 * Fetches the imputation list from CcpuApi and maps each entry to an ElementReference of its id
 * and nomSite.
 */
package com.quaneza.atelierpresto.data

import com.quaneza.atelierpresto.model.ElementReference

import io.ktor.client.call.body
import io.ktor.client.request.get

/**
 * Entries keep response order, and request or parsing failures reach the caller.
 */
suspend fun listeImputationsBody(): List<ElementReference> =
    CcpuApi.client.get("${CcpuApi.BASE_URL}/liste_imputation").body<List<CcpuApi.ImputationListeDto>>()
        .map { ElementReference(it.idimputation, it.nomSite) }
