/*
 * Sends a supplier order's check or approval request to one chosen validator. It mails a prefilled
 * message through GmailApi, records the request through CcpuApi, stores the validator's email
 * under cleDernier, then runs the callbacks. The Compose states passed in are shared with the
 * caller: envoiEnCours is the busy flag, mailEnvoyeA remembers who already received the mail, and
 * erreurEnvoi holds the failure text. The mail always goes out before the server call, so a retry
 * after a server failure only repeats the recording step.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import com.quaneza.atelierpresto.GmailAuth
import com.quaneza.atelierpresto.saveSetting
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.data.GmailApi
import com.quaneza.atelierpresto.model.ActionCommande
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.EnvoiCommande
import com.quaneza.atelierpresto.model.Utilisateur
import com.quaneza.atelierpresto.model.Valideur
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Envoie la demande de verification ou d'approbation par mail, l'enregistre sur le serveur
// et signale tout echec.
internal fun envoyerDemandeValidation(
    scope: CoroutineScope,
    choisi: MutableState<Valideur?>,
    envoiEnCours: MutableState<Boolean>,
    directEnCours: MutableState<Boolean>,
    verifieeParSoi: MutableState<Boolean>,
    offres: MutableState<EtatOffres>,
    erreurEnvoi: MutableState<String?>,
    commande: CommandeFournisseur,
    action: ActionCommande,
    utilisateur: Utilisateur?,
    numeroFr: String,
    gmail: GmailAuth,
    cleDernier: String,
    onTransmise: (Valideur) -> Unit,
    onDismiss: () -> Unit,
    mailEnvoyeA: MutableState<Valideur?>,
    commentaire: MutableState<String>,
) {
    // With no validator chosen, the function returns without touching any state.
    val dest = choisi.value ?: return
    // Garde re-entrante : aucun envoi si une operation est deja en cours,
    // si la commande est verifiee par soi-meme ou si les offres se chargent.
    if (envoiEnCours.value || directEnCours.value
        || verifieeParSoi.value
        || offres.value is EtatOffres.Chargement) return
    // The flag is raised and the previous error cleared before the coroutine is launched, so a
    // second tap is already stopped by the guard above.
    envoiEnCours.value = true; erreurEnvoi.value = null
    scope.launch {
        try {
            // Idempotence : si un envoi partiel a deja transmis le mail pour CE valideur
            // dans cette session, on ne re-poste PAS sur Gmail (sinon doublon en boite de
            // reception). On ne fait alors que (re)tenter l'enregistrement API.
            if (mailEnvoyeA.value != dest) {
                // Message pre-rempli : corps HTML + texte.
                val (cHtml, cText) = messageDemande(
                    commande, action, utilisateur?.nomComplet ?: "",
                    commentaire.value.trim())
                // The subject uses "vérifier" only for DEMANDER_VALIDATION and "approuver" for any
                // other action; the API call below uses the same split.
                GmailApi.envoyer(EnvoiCommande(
                    commande.numero, listOf(dest.email), emptyList(),
                    "Commande fournisseur N° $numeroFr à " +
                        (if (action == ActionCommande.DEMANDER_VALIDATION) "vérifier" else "approuver") +
                        " – ${commande.fournisseur}", cHtml, cText,
                    // Pieces jointes : celles des offres pretes, sinon aucune.
                    (offres.value as? EtatOffres.Pretes)?.pieces ?: emptyList()
                ), gmail)
                // This is set only after GmailApi.envoyer returns without throwing, so a failed
                // send leaves it unchanged and the next attempt mails again.
                mailEnvoyeA.value = dest
            }
            // Enregistre la demande cote serveur.
            val env = utilisateur?.prenomNOM ?: ""
            // env is an empty string when there is no user.
            if (action == ActionCommande.DEMANDER_VALIDATION)
                CcpuApi.demanderVerification(commande.numero, env, dest)
            else CcpuApi.demanderApprobation(commande.numero, env, dest)
            // Memorise le dernier valideur.
            saveSetting(cleDernier, dest.email)
            // This is reached only when both the mail and the server call succeeded.
            onTransmise(dest); onDismiss()
        } catch (ce: CancellationException) { throw ce }
        catch (t: Throwable) {
            // Message de l'exception, a defaut le nom de son type.
            val partiel = if (mailEnvoyeA.value == dest)
                "Mail envoyé, mais demande non enregistrée sur le serveur : " else "Envoi impossible : "
            // For example, if the mail reached dest and the server call throws "timeout", the text
            // is "Mail envoyé, mais demande non enregistrée sur le serveur : timeout".
            erreurEnvoi.value =
                partiel + (t.message ?: (t::class.simpleName ?: "erreur inconnue"))
        } finally {
            // This runs on success, failure and cancellation alike, so the guard always reopens.
            envoiEnCours.value = false
        }
    }
}
