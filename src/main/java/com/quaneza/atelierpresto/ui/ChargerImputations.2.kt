/*
 * Suspends while fetching the imputation list from CcpuApi, returning it unchanged.
 */
package com.quaneza.atelierpresto.ui

import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.model.ElementReference

internal suspend fun chargerImputations(): List<ElementReference> = CcpuApi.listeImputations()
