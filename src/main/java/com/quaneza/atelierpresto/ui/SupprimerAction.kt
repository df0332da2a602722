/*
 * Binds the deletion of one contact to a () -> Unit that hands the contact, scope, error and
 * progress states and both callbacks to supprimer when invoked.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import com.quaneza.atelierpresto.model.ContactMail
import kotlinx.coroutines.CoroutineScope

internal class SupprimerAction(
    private val contact: ContactMail,
    private val scope: CoroutineScope,
    private val erreur: MutableState<String>,
    private val enCours: MutableState<Boolean>,
    private val onSupprime: () -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        supprimer(contact, scope, erreur, enCours, onSupprime, onDismiss)
    }
}
