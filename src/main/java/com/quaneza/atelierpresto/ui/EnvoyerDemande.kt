/*
 * Packages the send request's captured dialog state into a no-argument callback that forwards
 * everything to the dialog's envoyer function. The MutableState fields are shared references, so
 * the forwarded function reads and writes their current values at call time. Commande, numero and
 * the other plain values stay as they were at construction.
 */
package com.quaneza.atelierpresto.ui

import com.quaneza.atelierpresto.model.CommandeFournisseur

/** Référence à la fonction locale `envoyer` de DemandeValidationDialog. */
internal class EnvoyerDemande(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val choisi: androidx.compose.runtime.MutableState<com.quaneza.atelierpresto.model.Valideur?>,
    private val envoiEnCours: androidx.compose.runtime.MutableState<Boolean>,
    private val directEnCours: androidx.compose.runtime.MutableState<Boolean>,
    private val verifieeParSoi: androidx.compose.runtime.MutableState<Boolean>,
    private val offres: androidx.compose.runtime.MutableState<EtatOffres>,
    private val erreurEnvoi: androidx.compose.runtime.MutableState<String?>,
    private val commande: CommandeFournisseur,
    private val action: com.quaneza.atelierpresto.model.ActionCommande,
    private val utilisateur: com.quaneza.atelierpresto.model.Utilisateur?,
    private val numero: String,
    private val gmail: com.quaneza.atelierpresto.GmailAuth,
    private val cleDernier: String,
    private val onTransmise: (com.quaneza.atelierpresto.model.Valideur) -> Unit,
    private val onDismiss: () -> Unit,
    private val mailEnvoyeA: androidx.compose.runtime.MutableState<com.quaneza.atelierpresto.model.Valideur?>,
    private val commentaire: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        // Argument order must match the target's parameters; envoiEnCours, directEnCours and
        // verifieeParSoi share a type, so a swap would still compile.
        envoyerDemandeValidation(
            scope, choisi, envoiEnCours, directEnCours, verifieeParSoi, offres, erreurEnvoi, commande,
            action, utilisateur, numero, gmail, cleDernier, onTransmise, onDismiss, mailEnvoyeA,
            commentaire,
        )
    }
}
