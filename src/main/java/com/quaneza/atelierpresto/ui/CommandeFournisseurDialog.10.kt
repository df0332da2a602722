/*
 * Runs the actions on a supplier order from a dialog whose screen state lives in Compose
 * MutableState holders passed in by the caller, each read or written through a small accessor
 * pair. lancer opens the window an allowed action needs (sending, approval, or one needing a
 * recipient), or else calls executer. executer checks the refusal, applies the action with the
 * requester's name and a timestamp, clears the message and passes the new order to onSave. annuler
 * closes the confirmation and, for orders whose id marks them as coming from the API, cancels
 * remotely before cancelling locally.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.localDateTimeFr
import com.quaneza.atelierpresto.model.ActionCommande
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.Utilisateur
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Ouvre la fenêtre propre à l'action quand elle est permise ; sinon l'action
// est exécutée directement, ce qui affiche le motif de refus éventuel.
internal fun lancer(
    action: ActionCommande,
    demandeur: Utilisateur?,
    c: MutableState<CommandeFournisseur>,
    message: MutableState<String?>,
    fenetreEnvoi: MutableState<Boolean>,
    approbation: MutableState<Boolean>,
    transmission: MutableState<ActionCommande?>,
    onSave: (CommandeFournisseur) -> Unit,
) {
    // Each branch checks refus again. When it returns a reason, control falls through to executer,
    // which writes that reason into message instead of opening a window. For example, a refused
    // ENVOYER reaches the else branch.
    if (action == ActionCommande.ENVOYER && action.refus(lireCommande(c), demandeur) == null) {
        ecrireMessage(message, null)
        ecrireFenetreEnvoi(fenetreEnvoi, true)
    } else if (action == ActionCommande.APPROUVER && action.refus(lireCommande(c), demandeur) == null) {
        ecrireMessage(message, null)
        ecrireApprobation(approbation, true)
    } else if (action.destinataireRequis && action.refus(lireCommande(c), demandeur) == null) {
        ecrireMessage(message, null)
        // Stores the action itself rather than a flag, so the open window knows which action it
        // serves.
        ecrireTransmission(transmission, action)
    } else {
        // Actions without their own window, and every refused action, end here.
        executer(demandeur, onSave, c, message, action)
    }
}

internal fun lireCommande(c: MutableState<CommandeFournisseur>): CommandeFournisseur = c.value

internal fun ecrireCommande(c: MutableState<CommandeFournisseur>, v: CommandeFournisseur) { c.value = v }

private fun lireMessage(m: MutableState<String?>): String? = m.value

internal fun ecrireMessage(m: MutableState<String?>, v: String?) { m.value = v }

private fun lireConfirmerAnnulation(f: MutableState<Boolean>): Boolean = f.value

internal fun ecrireConfirmerAnnulation(f: MutableState<Boolean>, v: Boolean) { f.value = v }

private fun lireFenetreEnvoi(f: MutableState<Boolean>): Boolean = f.value

private fun ecrireFenetreEnvoi(f: MutableState<Boolean>, v: Boolean) { f.value = v }

private fun lireTransmission(a: MutableState<ActionCommande?>): ActionCommande? = a.value

private fun ecrireTransmission(a: MutableState<ActionCommande?>, v: ActionCommande?) { a.value = v }

private fun lireApprobation(f: MutableState<Boolean>): Boolean = f.value

private fun ecrireApprobation(f: MutableState<Boolean>, v: Boolean) { f.value = v }

private fun lireJournalOuvert(f: MutableState<Boolean>): Boolean = f.value

private fun ecrireJournalOuvert(f: MutableState<Boolean>, v: Boolean) { f.value = v }

private fun lireBonsLivraisonOuverts(f: MutableState<Boolean>): Boolean = f.value

private fun ecrireBonsLivraisonOuverts(f: MutableState<Boolean>, v: Boolean) { f.value = v }

private fun lirePiecesJointesOuvertes(f: MutableState<Boolean>): Boolean = f.value

private fun ecrirePiecesJointesOuvertes(f: MutableState<Boolean>, v: Boolean) { f.value = v }

private fun lireDeuxColonnes(f: MutableState<Boolean>): Boolean = f.value

private fun ecrireDeuxColonnes(f: MutableState<Boolean>, v: Boolean) { f.value = v }

private fun lireListes(l: MutableState<ListesEnTete?>): ListesEnTete? = l.value

private fun ecrireListes(l: MutableState<ListesEnTete?>, v: ListesEnTete?) { l.value = v }

internal fun executer(
    demandeur: Utilisateur?,
    onSave: (CommandeFournisseur) -> Unit,
    c: MutableState<CommandeFournisseur>,
    message: MutableState<String?>,
    action: ActionCommande,
    destinataire: String = "",
): Boolean {
    // refus returns null when the action is allowed, or the text to show otherwise. A refusal
    // leaves the order untouched and returns false.
    val motif = action.refus(lireCommande(c), demandeur)
    if (motif != null) {
        ecrireMessage(message, motif)
        return false
    }
    // The pair is destructured and joined as "date à heure", so the applied action records a
    // French-style timestamp.
    val (date, heure) = localDateTimeFr()
    // A null requester is recorded with an empty name. destinataire defaults to empty for actions
    // that need no recipient.
    ecrireCommande(
        c,
        action.appliquer(
            lireCommande(c),
            demandeur?.nomComplet ?: "",
            "$date à $heure",
            destinataire,
        ),
    )
    ecrireMessage(message, null)
    // The value is read back after it is written, so onSave receives the order with the action
    // applied.
    onSave(lireCommande(c))
    return true
}

internal fun lireAnnulationEnCours(f: MutableState<Boolean>): Boolean = f.value

private fun ecrireAnnulationEnCours(f: MutableState<Boolean>, v: Boolean) { f.value = v }

internal fun annuler(
    demandeur: Utilisateur?,
    scope: CoroutineScope,
    confirmerAnnulation: MutableState<Boolean>,
    c: MutableState<CommandeFournisseur>,
    message: MutableState<String?>,
    onSave: (CommandeFournisseur) -> Unit,
    annulationEnCours: MutableState<Boolean>,
) {
    // The confirmation window is closed before any check, so it closes even when the cancellation
    // is refused.
    ecrireConfirmerAnnulation(confirmerAnnulation, false)
    val motif = ActionCommande.ANNULER.refus(lireCommande(c), demandeur)
    if (motif != null) {
        ecrireMessage(message, motif)
        return
    }
    // Seules les commandes issues de l'API sont annulées côté serveur.
    if (!lireCommande(c).id.startsWith("cmd-api-")) {
        // Other orders are cancelled locally at once. executer repeats the refusal check, which
        // passes here.
        executer(demandeur, onSave, c, message, ActionCommande.ANNULER)
        return
    }
    // L'annulation est d'abord envoyée à l'API, puis appliquée localement.
    ecrireAnnulationEnCours(annulationEnCours, true)
    // The in-progress flag is set before the launch. The finally block clears it after success,
    // failure or coroutine cancellation.
    scope.launch {
        try {
            CcpuApi.annulerCommandeFournisseur(lireCommande(c).numero)
            // Local cancellation runs only once the API call returns without throwing. refus is
            // evaluated again on the order as it is at that moment.
            executer(demandeur, onSave, c, message, ActionCommande.ANNULER)
        } catch (erreur: CancellationException) {
            // Coroutine cancellation is rethrown so the scope's cancellation propagates instead of
            // being shown as a failed cancellation.
            throw erreur
        } catch (erreur: Throwable) {
            // Any other failure leaves the order unchanged and shows the exception's message, or
            // else its class name, or else a fixed fallback.
            ecrireMessage(
                message,
                "Annulation impossible : " +
                    (erreur.message ?: erreur::class.simpleName ?: "erreur inconnue"),
            )
        } finally {
            ecrireAnnulationEnCours(annulationEnCours, false)
        }
    }
}

private fun lireApercuImpression(f: MutableState<Boolean>): Boolean = f.value

private fun ecrireApercuImpression(f: MutableState<Boolean>, v: Boolean) { f.value = v }

internal fun lireEnregistrementEnCours(f: MutableState<Boolean>): Boolean = f.value

internal fun ecrireEnregistrementEnCours(f: MutableState<Boolean>, v: Boolean) { f.value = v }
