/*
 * Wraps ouvrirCommande as a plain Long callback, so a click only supplies the commande id while
 * the scope, progress and error state, current orders, optional change listener and order-sheet
 * holder stay fixed from construction.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.quaneza.atelierpresto.model.CommandeFournisseur

import kotlinx.coroutines.CoroutineScope

internal class OuvrirCommandePortrait(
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
