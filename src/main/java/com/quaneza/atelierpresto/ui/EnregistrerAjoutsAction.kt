/*
 * Bundles the dialog's scope and MutableState holders into a no-argument callback that forwards
 * them unchanged to enregistrerAjouts.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Lance [enregistrerAjouts] avec les états capturés du dialogue. */
internal class EnregistrerAjoutsAction(
    private val manquantAjout: String?,
    private val scope: CoroutineScope,
    private val tentative: MutableState<Boolean>,
    private val ajoutEnCours: MutableState<Boolean>,
    private val aAjouter: MutableState<List<PieceAAjouter>>,
    private val ajouter: suspend (String, String, String, String, ByteArray) -> Unit,
    private val chargements: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // Passes the holders themselves rather than their values, so enregistrerAjouts sees and
        // can change the dialog's current state.
        enregistrerAjouts(manquantAjout, scope, tentative, ajoutEnCours, aAjouter, ajouter, chargements)
    }
}
