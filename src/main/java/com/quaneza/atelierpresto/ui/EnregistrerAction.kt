/*
 * Packages the save step as a () -> Unit that forwards everything to enregistrer. The validation
 * flags, supplier and contact are fixed when the action is built. The form fields and the progress
 * and error states are passed as MutableState holders, so enregistrer reads their values at call
 * time and can write back.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import com.quaneza.atelierpresto.model.ContactMail
import com.quaneza.atelierpresto.model.Fournisseur
import kotlinx.coroutines.CoroutineScope

internal class EnregistrerAction(
    private val nomManquant: Boolean,
    private val emailInvalide: Boolean,
    private val scope: CoroutineScope,
    private val tentative: MutableState<Boolean>,
    private val enCours: MutableState<Boolean>,
    private val erreur: MutableState<String>,
    private val fournisseur: Fournisseur,
    private val contact: ContactMail?,
    private val onEnregistre: () -> Unit,
    private val onDismiss: () -> Unit,
    private val nom: MutableState<String>,
    private val email: MutableState<String>,
    private val telephone: MutableState<String>,
    private val civilite: MutableState<String>,
    private val actif: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Argument order must match enregistrer exactly; several neighbours share a type, such as
        // the two Boolean flags, so a swap would still compile.
        enregistrer(
            nomManquant, emailInvalide, scope, tentative, enCours, erreur,
            fournisseur, contact, onEnregistre, onDismiss,
            nom, email, telephone, civilite, actif
        )
    }
}
