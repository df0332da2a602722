/*
 * Adapts the save-and-reload handler to a (CommandeFournisseur) -> Unit, capturing the progress
 * flag, order state, scope, onSave, message and user so the caller only supplies the order to
 * save.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.Utilisateur
import kotlinx.coroutines.CoroutineScope

/**
 * Référence vers l'enregistrement de la commande suivi de son rechargement.
 */
internal class EnregistrerRechargerRef(
    private val enregistrementEnCours: MutableState<Boolean>,
    private val c: MutableState<CommandeFournisseur>,
    private val scope: CoroutineScope,
    private val onSave: (CommandeFournisseur) -> Unit,
    private val message: MutableState<String?>,
    private val utilisateur: Utilisateur?,
) : (CommandeFournisseur) -> Unit {
    /**
     * The supplied order goes last, after the captured values, while c still holds the current
     * order state, so the handler receives both.
     */
    override fun invoke(fournisseur: CommandeFournisseur) {
        enregistrerEtRecharger(
            enregistrementEnCours,
            c,
            scope,
            onSave,
            message,
            utilisateur,
            fournisseur,
        )
    }
}
