/*
 * Holds plain getter and setter wrappers around the dialog's Compose state, plus a flow that
 * verifies, approves and then mails the order's author inside a coroutine. The direct flag guards
 * the flow: it is set before the coroutine starts and cleared in its finally block. The verified
 * and approved flags are set only after each step succeeds and stay set after a failure, so a
 * retry resumes at the first unfinished step. Failures are reported through erreurDirect, and
 * erreurEnvoi is cleared at the start of each run.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import com.quaneza.atelierpresto.GmailAuth
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.data.GmailApi
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.EnvoiCommande
import com.quaneza.atelierpresto.model.Utilisateur
import com.quaneza.atelierpresto.model.Valideur
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This file shows part 6 of 10 of the file-level declarations of DemandeValidationDialog.
// This part holds the state accessors for the dialog's flags and messages, and the
// verification and approval flow that runs in a coroutine.

private fun getCommentaire(commentaire: MutableState<String>): String = commentaire.value

private fun getEnvoiEnCours(envoiEnCours: MutableState<Boolean>): Boolean = envoiEnCours.value

private fun setErreurEnvoi(erreurEnvoi: MutableState<String?>, value: String?) {
    erreurEnvoi.value = value
}

private fun setOffres(offres: MutableState<EtatOffres>, value: EtatOffres) {
    offres.value = value
}

/**
 * The direct flag is true while a verify-and-approve run is in progress; verifierEtApprouver
 * refuses to start while it is set.
 */
private fun getDirectEnCours(directEnCours: MutableState<Boolean>): Boolean = directEnCours.value

private fun setDirectEnCours(directEnCours: MutableState<Boolean>, value: Boolean) {
    directEnCours.value = value
}

private fun getErreurDirect(erreurDirect: MutableState<String?>): String? = erreurDirect.value

private fun setErreurDirect(erreurDirect: MutableState<String?>, value: String?) {
    erreurDirect.value = value
}

/**
 * Once true, later runs skip the verification request.
 */
private fun getVerifieeParSoi(verifieeParSoi: MutableState<Boolean>): Boolean = verifieeParSoi.value

private fun setVerifieeParSoi(verifieeParSoi: MutableState<Boolean>, value: Boolean) {
    verifieeParSoi.value = value
}

/**
 * Once true, later runs skip the approval call and go straight to the mail.
 */
private fun getApprouveeParSoi(approuveeParSoi: MutableState<Boolean>): Boolean = approuveeParSoi.value

private fun setApprouveeParSoi(approuveeParSoi: MutableState<Boolean>, value: Boolean) {
    approuveeParSoi.value = value
}

/**
 * Vérifie puis approuve la commande au nom de l'utilisateur courant, et prévient le rédacteur par mail
 * s'il a une adresse. Les étapes déjà faites (vérifiée, approuvée) ne sont pas rejouées.
 */
internal fun verifierEtApprouver(
    utilisateur: Utilisateur?,
    scope: CoroutineScope,
    directEnCours: MutableState<Boolean>,
    envoiEnCours: MutableState<Boolean>,
    erreurDirect: MutableState<String?>,
    erreurEnvoi: MutableState<String?>,
    commandeServeur: Boolean,
    commande: CommandeFournisseur,
    onVerifieeParSoi: () -> Unit,
    onApprouvee: () -> Unit,
    emailRedacteur: String,
    numero: String,
    gmail: GmailAuth,
    onTerminee: () -> Unit,
    verifieeParSoi: MutableState<Boolean>,
    approuveeParSoi: MutableState<Boolean>,
    commentaire: MutableState<String>,
) {
    // With no current user nothing happens, and no flag or message is changed.
    val u = utilisateur ?: return
    // A running direct run or a running send blocks this one, so the two flows never overlap.
    if (getDirectEnCours(directEnCours) || getEnvoiEnCours(envoiEnCours)) return
    // The flag is set before launch rather than inside the coroutine, so a second tap cannot pass
    // the check above while the first run is starting.
    setDirectEnCours(directEnCours, true)
    setErreurDirect(erreurDirect, null)
    setErreurEnvoi(erreurEnvoi, null)
    scope.launch {
        try {
            if (!getVerifieeParSoi(verifieeParSoi)) {
                // For an order not held on the server, the request is skipped but the step is
                // still marked done.
                if (commandeServeur) {
                    CcpuApi.demanderApprobation(
                        commande.numero,
                        u.prenomNOM,
                        Valideur(u.nomComplet, u.email.trim(), u.verificateur, true),
                    )
                }
                // This is reached only after the server call returns, so a thrown error leaves the
                // flag false and the step runs again next time.
                setVerifieeParSoi(verifieeParSoi, true)
                onVerifieeParSoi()
            }
            if (!getApprouveeParSoi(approuveeParSoi)) {
                if (commandeServeur) {
                    CcpuApi.approuverCommande(commande.numero, u.prenomNOM)
                }
                setApprouveeParSoi(approuveeParSoi, true)
                onApprouvee()
            }
            // With an empty address the mail is skipped and the flow still ends through
            // onTerminee.
            if (emailRedacteur.isNotEmpty()) {
                // The copy names the current user as verifier, so the message built from it shows
                // who verified.
                val verifiee = commande.copy(
                    validation = commande.validation.copy(verificateur = u.nomComplet),
                )
                val (html, texte) = messageApprobation(
                    verifiee,
                    u.nomComplet,
                    getCommentaire(commentaire).trim(),
                )
                GmailApi.envoyer(
                    EnvoiCommande(
                        commande.numero,
                        listOf(emailRedacteur),
                        emptyList(),
                        "Commande fournisseur N° $numero approuvée – ${commande.fournisseur}",
                        html,
                        texte,
                        emptyList(),
                    ),
                    gmail,
                )
            }
            onTerminee()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops normally instead of being shown as
            // an error.
            throw e
        } catch (e: Throwable) {
            // Le préfixe dit jusqu'où le flux est allé avant l'échec.
            val prefixe = when {
                // If verification succeeded and approval threw, approved is false and verified is
                // true, so the second prefix is chosen.
                getApprouveeParSoi(approuveeParSoi) ->
                    "Commande vérifiée et approuvée, mais mail au rédacteur non envoyé : "
                getVerifieeParSoi(verifieeParSoi) ->
                    "Commande vérifiée, mais approbation non enregistrée : "
                else -> "Vérification impossible : "
            }
            // When the exception has no message, the class name is used instead, then a fixed
            // text.
            setErreurDirect(
                erreurDirect,
                prefixe + (e.message ?: e::class.simpleName ?: "erreur inconnue"),
            )
        } finally {
            // This runs on success, failure or cancellation, so a new run can always start
            // afterwards.
            setDirectEnCours(directEnCours, false)
        }
    }
}
