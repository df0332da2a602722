/*
 * Binds one ActionCommande with the user, order state, message and the send, approval and
 * transmission states into a () -> Unit, so each action gets its own handler forwarding to
 * commandeFournisseurDialogLancer.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import com.quaneza.atelierpresto.model.ActionCommande
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.Utilisateur

/**
 * Référence vers le lancement de l'action [action] sur la commande.
 */
internal class LancerActionRef(
    private val action: ActionCommande,
    private val utilisateur: Utilisateur,
    private val c: MutableState<CommandeFournisseur>,
    private val message: MutableState<String>,
    private val fenetreEnvoi: MutableState<Boolean>,
    private val approbation: MutableState<Boolean>,
    private val transmission: MutableState<ActionCommande>,
    private val onSave: (CommandeFournisseur) -> Unit,
) : () -> Unit {
    /**
     * Unlike the cancel and save references, no coroutine scope is captured here; the dialog
     * states are handed over as holders so the called function can read or set them.
     */
    override fun invoke() {
        commandeFournisseurDialogLancer(
            action,
            utilisateur,
            c,
            message,
            fenetreEnvoi,
            approbation,
            transmission,
            onSave,
        )
    }
}
