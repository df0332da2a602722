/*
 * Adapts the CcpuApi assignment listing to a no-argument suspending function, the shape that
 * charger accepts.
 */
package com.quaneza.atelierpresto.ui

import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.model.ElementReference

/** Charge la liste des affectations. */
internal class ChargerAffectationsListe : suspend () -> List<ElementReference>? {
        /**
         * A null from the API is passed on without change.
         */
        override suspend fun invoke(): List<ElementReference>? = CcpuApi.listeAffectations()
    }
