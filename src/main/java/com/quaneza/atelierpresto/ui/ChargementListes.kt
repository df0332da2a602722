/*
 * Starts both list requests concurrently, then writes each wrapped result into its Compose state.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import com.quaneza.atelierpresto.data.CcpuApi
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Chargement parallèle des deux listes paramètres. */
internal suspend fun chargementListes(
    imputations: MutableState<EtatListe>,
    affectations: MutableState<EtatListe>,
) = coroutineScope {
    val dImp = async { charger { CcpuApi.listeImputations() } }
    val dAff = async { charger { CcpuApi.listeAffectations() } }
    // Awaiting imputations first delays no load, since both requests already run, and
    // coroutineScope returns only after both finish.
    imputations.value = dImp.await()
    affectations.value = dAff.await()
}
