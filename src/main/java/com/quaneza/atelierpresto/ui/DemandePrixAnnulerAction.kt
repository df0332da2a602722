/*
 * Packages the dialog's cancel step as a function object that calls annuler with
 * the seven captured values.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import com.quaneza.atelierpresto.model.DemandePrix
import kotlinx.coroutines.CoroutineScope

internal class DemandePrixAnnulerAction(
    val courante: DemandePrix,
    val scope: CoroutineScope,
    val confirmerAnnulation: MutableState<Boolean>,
    val enCours: MutableState<Boolean>,
    val erreur: MutableState<String?>,
    val onModifiee: () -> Unit,
    val chargements: MutableState<Int>
) : () -> Unit {
    /**
     * courante is fixed at construction, while the states are shared holders whose changes the
     * dialog sees.
     */
    override fun invoke() = annuler(courante, scope, confirmerAnnulation, enCours, erreur, onModifiee, chargements)
}
