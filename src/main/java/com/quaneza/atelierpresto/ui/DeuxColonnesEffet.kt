/*
 * Effect block that copies the wide flag given at construction into deuxColonnes, keeping the
 * two-column mode in step with it.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Effet qui aligne le mode deux colonnes sur [wide]. */
internal class DeuxColonnesEffet(
    private val wide: Boolean,
    private val deuxColonnes: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        deuxColonnes.value = wide
    }
}
