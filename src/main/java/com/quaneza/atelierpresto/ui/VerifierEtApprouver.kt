/*
 * Wraps the dialog's verify-and-approve step as a no-argument callback holding everything that
 * step needs. The state holders are shared with the dialog, so flags and error messages set by the
 * forwarded function show up wherever those states are read.
 */
package com.quaneza.atelierpresto.ui

import com.quaneza.atelierpresto.model.CommandeFournisseur

/** Référence à la fonction locale `verifierEtApprouver` de DemandeValidationDialog. */
internal class VerifierEtApprouver(
    private val utilisateur: com.quaneza.atelierpresto.model.Utilisateur?,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val directEnCours: androidx.compose.runtime.MutableState<Boolean>,
    private val envoiEnCours: androidx.compose.runtime.MutableState<Boolean>,
    private val erreurDirect: androidx.compose.runtime.MutableState<String?>,
    private val erreurEnvoi: androidx.compose.runtime.MutableState<String?>,
    private val commandeServeur: Boolean,
    private val commande: CommandeFournisseur,
    private val onVerifieeParSoi: () -> Unit,
    private val onApprouvee: () -> Unit,
    private val emailRedacteur: String,
    private val numero: String,
    private val gmail: com.quaneza.atelierpresto.GmailAuth,
    private val onTerminee: () -> Unit,
    private val verifieeParSoi: androidx.compose.runtime.MutableState<Boolean>,
    private val approuveeParSoi: androidx.compose.runtime.MutableState<Boolean>,
    private val commentaire: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        // Several neighbouring parameters share types (the two flags, the two error states, the
        // two callbacks, verifieeParSoi and approuveeParSoi), so an order mistake would compile
        // silently.
        verifierEtApprouver(
            utilisateur, scope, directEnCours, envoiEnCours, erreurDirect, erreurEnvoi,
            commandeServeur, commande, onVerifieeParSoi, onApprouvee, emailRedacteur, numero, gmail,
            onTerminee, verifieeParSoi, approuveeParSoi, commentaire,
        )
    }
}
