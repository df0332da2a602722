/*
 * Helpers for an order's attachments dialog that read and write Compose state holders supplied by
 * the caller and launch coroutines on a given scope to delete or save attachments through suspend
 * callbacks. Deleting and saving each set a boolean "in progress" state before launching, which
 * keeps a second request from starting, and clear it when the work ends. A successful change adds
 * one to the chargements counter so code observing it sees a new value. Failures other than
 * cancellation become messages stored in state, and cancellation is rethrown to the scope.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import com.quaneza.atelierpresto.data.Session
import com.quaneza.atelierpresto.model.PieceJointeCommande
import com.quaneza.atelierpresto.mimeTypeDe
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

@Suppress("FunctionNaming")
internal fun supprimerPiece(
    scope: CoroutineScope,
    suppressionEnCours: MutableState<Boolean>,
    erreurSuppression: MutableState<String?>,
    supprimer: suspend (String, Long) -> Unit,
    aSupprimer: MutableState<PieceJointeCommande?>,
    chargements: MutableState<Int>,
    p: PieceJointeCommande
) {
    // An attachment without an id cannot be deleted, so the call returns before any state is
    // touched.
    val id = p.idPiece ?: return
    // Checking and then setting the flag before launching makes a repeated request return here
    // while a deletion is still running.
    if (lireSuppressionEnCours(suppressionEnCours)) return
    ecrireSuppressionEnCours(suppressionEnCours, true)
    // Any message left by an earlier failed deletion is cleared before the new attempt.
    ecrireErreurSuppression(erreurSuppression, null)
    scope.launch {
        try {
            supprimer(Session.utilisateur?.login.orEmpty(), id)
            // On success the selected attachment is cleared and the counter moves on, for example
            // from 3 to 4.
            ecrireASupprimer(aSupprimer, null)
            ecrireChargements(chargements, lireChargements(chargements) + 1)
        } catch (ce: CancellationException) {
            // Cancellation is rethrown instead of being shown as a deletion error.
            throw ce
        } catch (e: Throwable) {
            // The message falls back to the exception's class name and then to a fixed text.
            ecrireErreurSuppression(erreurSuppression, e.message ?: e::class.simpleName ?: "Erreur inconnue")
        } finally {
            // Runs after success, failure or cancellation alike, so the delete action is available
            // again.
            ecrireSuppressionEnCours(suppressionEnCours, false)
        }
    }
}

@Suppress("FunctionNaming")
internal fun lireTentative(tentative: MutableState<Boolean>): Boolean = tentative.value

@Suppress("FunctionNaming")
internal fun ecrireTentative(tentative: MutableState<Boolean>, valeur: Boolean) {
    tentative.value = valeur
}

/**
 * Enregistre les pièces en attente une à une ; celles en échec restent dans la liste
 * avec leur message d'erreur.
 */

@Suppress("FunctionNaming")
internal fun enregistrerAjouts(
    manquantAjout: String?,
    scope: CoroutineScope,
    tentative: MutableState<Boolean>,
    ajoutEnCours: MutableState<Boolean>,
    aAjouter: MutableState<List<PieceAAjouter>>,
    ajouter: suspend (String, String, String, String, ByteArray) -> Unit,
    chargements: MutableState<Int>
) {
    // La tentative est marquée pour signaler ce qui manque ; rien n'est enregistré s'il
    // manque une information, si un ajout est déjà en cours ou si la liste est vide.
    ecrireTentative(tentative, true)
    if (manquantAjout != null || lireAjoutEnCours(ajoutEnCours) || lireAAjouter(aAjouter).isEmpty()) {
        return
    }
    ecrireAjoutEnCours(ajoutEnCours, true)
    scope.launch {
        var ajoutes = 0
        // Saved items leave the pending list afterwards and failed ones stay carrying their error;
        // items added meanwhile, or failed ones edited meanwhile, are kept as they are.
        val restants = mutableListOf<Pair<PieceAAjouter, PieceAAjouter>>()
        val reussis = mutableListOf<PieceAAjouter>()
        for (p in lireAAjouter(aAjouter)) {
            try {
                val login = Session.utilisateur?.login.orEmpty()
                // checkNotNull throws when no type was chosen; the catch below then keeps that
                // item with its message.
                ajouter(login, p.nom, checkNotNull(p.type).libelle, p.extension, p.contenu)
                reussis += p
                ajoutes++
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Throwable) {
                restants += p to p.copy(erreur = e.message ?: e::class.simpleName ?: "Erreur inconnue")
            }
        }
        ecrireAAjouter(aAjouter, lireAAjouter(aAjouter).mapNotNull { courant ->
            if (reussis.any { it.cle == courant.cle }) null
            else restants.firstOrNull { it.first === courant }?.second ?: courant
        })
        ecrireTentative(tentative, false)
        ecrireAjoutEnCours(ajoutEnCours, false)
        // The counter changes only when at least one attachment was saved.
        if (ajoutes > 0) ecrireChargements(chargements, lireChargements(chargements) + 1)
    }
}

@Suppress("FunctionNaming")
internal fun ouvrirPiece(
    ouvrir: (ByteArray, String, String) -> Unit,
    p: PieceJointeCommande
) {
    // The MIME type is derived from the file extension before the callback opens the bytes.
    ouvrir(p.contenu, p.nomFichier, mimeTypeDe(p.extension))
}

@Suppress("FunctionNaming")
private fun lireEtatChoix(etat: MutableState<EtatPieces>): EtatPieces = etat.value

@Suppress("FunctionNaming")
private fun ecrireEtatChoix(etat: MutableState<EtatPieces>, pieces: EtatPieces) {
    etat.value = pieces
}

@Suppress("FunctionNaming")
private fun lireChargementsChoix(chargements: MutableState<Int>): Int = chargements.value

@Suppress("FunctionNaming")
private fun ecrireChargementsChoix(chargements: MutableState<Int>, i: Int) {
    chargements.value = i
}

@Suppress("FunctionNaming")
private fun ouvrirPieceChoix(
    ouvrir: (ByteArray, String, String) -> Unit,
    p: PieceJointeCommande
) {
    ouvrir(p.contenu, p.nomFichier, mimeTypeDe(p.extension))
}

@Suppress("FunctionNaming")
private fun couleurFond(fond: State<Color>): Color = fond.value
