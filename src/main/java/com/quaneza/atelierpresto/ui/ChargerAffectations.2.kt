/*
 * Wraps CcpuApi.listeAffectations as a suspend function value so it can be passed around as a
 * loader.
 */
package com.quaneza.atelierpresto.ui

import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.model.ElementReference

internal val ChargerAffectations: suspend () -> List<ElementReference> =
    { CcpuApi.listeAffectations() }
