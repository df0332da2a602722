/*
 * Runs the given suspending call and returns its list unchanged.
 */
package com.quaneza.atelierpresto.data

import com.quaneza.atelierpresto.model.ElementReference

suspend fun CcpuApi.lireListe(appel: suspend () -> List<ElementReference>): List<ElementReference> =
    appel()
