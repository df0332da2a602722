/*
 * Adapts a commande id callback into a call to ouvrirCommande, binding the coroutine scope, the
 * Compose state holders for progress, error and the opened order, the current order list and the
 * optional change listener, all captured once at construction.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.quaneza.atelierpresto.model.CommandeFournisseur

import kotlinx.coroutines.CoroutineScope

internal class OuvrirCommandePaysage(
    private val scope: CoroutineScope,
    private val ouvertureEnCours: MutableState<Boolean>,
    private val erreurOuverture: MutableState<String?>,
    private val onCommandesChange: ((List<CommandeFournisseur>) -> Unit)?,
    private val commandesActuelles: State<List<CommandeFournisseur>>,
    private val ficheCommande: MutableState<CommandeFournisseur?>
) : (Long) -> Unit {
    override fun invoke(commandeId: Long) {
        ouvrirCommande(
            scope, ouvertureEnCours, erreurOuverture, onCommandesChange, commandesActuelles, ficheCommande, commandeId
        )
    }
}
