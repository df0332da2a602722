/*
 * Sends a price request to a supplier by mail through GmailApi, then records the sending on the
 * server with CcpuApi, reporting progress and errors through MutableState holders owned by the
 * caller. The work runs in the caller's coroutine scope: envoiEnCours blocks a second launch while
 * one is running, and mailEnvoye lets a retry skip the mail and only redo the server record. The
 * remaining functions read or overwrite the value of a given MutableState, one getter and setter
 * pair per piece of state.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import com.mohamedrejeb.richeditor.model.RichTextState
import com.quaneza.atelierpresto.GmailAuth
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.data.GmailApi
import com.quaneza.atelierpresto.model.ElementReference
import com.quaneza.atelierpresto.model.EnvoiCommande
import com.quaneza.atelierpresto.model.FournisseurConsulte
import com.quaneza.atelierpresto.model.PieceJointe
import com.quaneza.atelierpresto.model.Utilisateur
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Envoie la demande de prix par mail au fournisseur, puis enregistre l'envoi sur le serveur.
 */
internal fun envoyerDemandePrix(
    bloquant: String?,
    piece: PieceJointe?,
    scope: CoroutineScope,
    envoiEnCours: MutableState<Boolean>,
    erreurEnvoi: MutableState<String?>,
    idDemande: Long,
    liste: List<String>,
    message: RichTextState,
    utilisateur: Utilisateur?,
    gmail: GmailAuth,
    fournisseur: FournisseurConsulte,
    onEnvoyee: () -> Unit,
    onDismiss: () -> Unit,
    mailEnvoye: MutableState<Boolean>,
    objet: MutableState<String>,
    autresPieces: MutableState<List<PieceJointe>>,
) {
    // Without an attachment the function returns at once and leaves every state untouched.
    val p = piece ?: return
    // envoiEnCours is set before launch, so a second call made before the coroutine starts is
    // already refused.
    if (bloquant != null || envoiEnCours.value) return
    envoiEnCours.value = true
    // Clears the previous error so a retry does not keep showing an old message.
    erreurEnvoi.value = null
    scope.launch {
        try {
            // Au nouvel essai, un mail déjà parti n'est pas renvoyé.
            if (!mailEnvoye.value) {
                // The same message goes out as HTML with the HTML signature and as trimmed plain
                // text with the text signature; attachment p always comes first, followed by
                // autresPieces.
                GmailApi.envoyer(
                    EnvoiCommande(
                        idDemande.toInt(), liste, emptyList(),
                        objet.value.trim(),
                        mailSigneHtml(message.toHtml(), utilisateur),
                        message.toText().trim() + signatureMailTexte(utilisateur),
                        listOf(p) + autresPieces.value
                    ),
                    gmail
                )
                // Set only after envoyer returns, so if the mail throws, a retry sends it again.
                mailEnvoye.value = true
            }
            CcpuApi.envoiDemandePrix(utilisateur?.login.orEmpty(), idDemande, fournisseur.idFournisseur)
            // Both callbacks run only after the mail and the server record have succeeded.
            onEnvoyee()
            onDismiss()
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            // The prefix tells which step failed: if Gmail succeeded but CcpuApi threw, the user
            // sees the mail-sent prefix and a retry only repeats the server call. The detail falls
            // back to the exception class name, then to a fixed text.
            erreurEnvoi.value = (if (mailEnvoye.value) "Mail envoyé, mais envoi non enregistré sur le serveur : " else "Envoi impossible : ") + (t.message ?: t::class.simpleName ?: "erreur inconnue")
        } finally {
            // Runs on success, failure and cancellation, so the send button is always freed.
            envoiEnCours.value = false
        }
    }
}

private fun transformationImputations(imputations: MutableState<EtatListe>): EtatListe {
    return imputations.value
}

/**
 * This setter and the one for affectations are internal, while the other accessors are private to
 * this file.
 */
internal fun setTransformationImputations(imputations: MutableState<EtatListe>, liste: EtatListe) {
    imputations.value = liste
}

private fun transformationImputation(imputation: MutableState<ElementReference?>): ElementReference? {
    return imputation.value
}

private fun setTransformationImputation(imputation: MutableState<ElementReference?>, reference: ElementReference?) {
    imputation.value = reference
}

private fun transformationAffectations(affectations: MutableState<EtatListe>): EtatListe {
    return affectations.value
}

internal fun setTransformationAffectations(affectations: MutableState<EtatListe>, liste: EtatListe) {
    affectations.value = liste
}

private fun transformationAffectation(affectation: MutableState<ElementReference?>): ElementReference? {
    return affectation.value
}

private fun setTransformationAffectation(affectation: MutableState<ElementReference?>, reference: ElementReference?) {
    affectation.value = reference
}

private fun transformationRechargement(rechargement: MutableState<Int>): Int {
    return rechargement.value
}

private fun setTransformationRechargement(rechargement: MutableState<Int>, valeur: Int) {
    rechargement.value = valeur
}

private fun transformationEnCours(enCours: MutableState<Boolean>): Boolean {
    return enCours.value
}

private fun setTransformationEnCours(enCours: MutableState<Boolean>, valeur: Boolean) {
    enCours.value = valeur
}

private fun transformationErreur(erreur: MutableState<String?>): String? {
    return erreur.value
}

private fun setTransformationErreur(erreur: MutableState<String?>, valeur: String?) {
    erreur.value = valeur
}

private fun transformationIdCommandeCreee(idCommandeCreee: MutableState<Long?>): Long? {
    return idCommandeCreee.value
}

private fun setTransformationIdCommandeCreee(idCommandeCreee: MutableState<Long?>, valeur: Long?) {
    idCommandeCreee.value = valeur
}

private fun transformationLignesCopiees(lignesCopiees: MutableState<Boolean>): Boolean {
    return lignesCopiees.value
}

private fun setTransformationLignesCopiees(lignesCopiees: MutableState<Boolean>, valeur: Boolean) {
    lignesCopiees.value = valeur
}
