/*
 * Wraps the cancel-order handler as a plain () -> Unit, so callers can hand over one stable object
 * instead of repeating the user, scope, dialog flags, order state, message and onSave each time.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.Utilisateur
import kotlinx.coroutines.CoroutineScope

/**
 * Référence vers l'annulation de la commande.
 */
internal class AnnulerCommandeAction(
    private val utilisateur: Utilisateur?,
    private val scope: CoroutineScope,
    private val confirmerAnnulation: MutableState<Boolean>,
    private val c: MutableState<CommandeFournisseur>,
    private val message: MutableState<String?>,
    private val onSave: (CommandeFournisseur) -> Unit,
    private val annulationEnCours: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The MutableState holders themselves are passed, not their values, so the handler reads and
     * writes the state current at the moment of the call.
     */
    override fun invoke() {
        annuler(
            utilisateur,
            scope,
            confirmerAnnulation,
            c,
            message,
            onSave,
            annulationEnCours,
        )
    }
}
