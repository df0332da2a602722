/*
 * Loads the imputation and assignment lists concurrently in the given scope and stores each
 * resulting EtatListe in its own Compose state.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** Charge les imputations et les affectations en parallèle. */
internal class ChargerImputationsEtAffectations(private val imputations: MutableState<EtatListe>, private val affectations: MutableState<EtatListe>) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) {
            // Both async calls start before any await, so the two loads overlap.
            val i = scope.async(block = ChargerImputations())
            val a = scope.async(block = ChargerAffectations())
            // Imputations are published first even if affectations finish sooner. If this await
            // rethrows, affectations.value is never assigned.
            imputations.value = i.await()
            affectations.value = a.await()
        }
    }
