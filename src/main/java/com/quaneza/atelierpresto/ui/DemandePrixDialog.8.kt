/*
 * Private helpers for a price-request dialog keep their state in Compose MutableState holders that
 * the caller passes in. consulter adds a supplier to the request in memory only. enregistrer and
 * annuler call CcpuApi in a coroutine on the given scope, set enCours for the length of the call,
 * and put a readable message in erreur on failure. After a save, the caller is refreshed either by
 * a new idCourant or, when the id is unchanged, by an increment of chargements.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.model.ContactMail
import com.quaneza.atelierpresto.model.DemandePrix
import com.quaneza.atelierpresto.model.ElementReference
import com.quaneza.atelierpresto.model.FournisseurConsulte
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun consulter(d: MutableState<DemandePrix?>, f: ElementReference, contact: ContactMail?) {
    val actuelle = d.value ?: return
    // A supplier already in the list is never added twice, so picking it again leaves the request
    // unchanged.
    if (actuelle.fournisseurs.any { it.idFournisseur == f.id }) return
    d.value = actuelle.copy(
        fournisseurs = actuelle.fournisseurs + FournisseurConsulte(
            idFournisseur = f.id,
            nom = f.libelle,
            idContact = contact?.idContact,
            emailContact = contact?.email.orEmpty(),
        ),
    )
}

/**
 * enregistre la demande (création ou modification).
 */
internal fun enregistrer(
    courante: DemandePrix?, manquant: String?, scope: CoroutineScope,
    tentative: MutableState<Boolean>, enCours: MutableState<Boolean>,
    erreur: MutableState<String?>, login: String,
    onModifiee: () -> Unit, idCourant: MutableState<Long?>,
    chargements: MutableState<Int>,
) {
    val c = courante ?: return
    // Set before the checks so the dialog can flag missing fields even when the save is refused.
    tentative.value = true
    if (manquant != null || enCours.value) return
    enCours.value = true
    erreur.value = null
    scope.launch {
        try {
            // les lignes entierement vides ne doivent pas etre enregistrees
            val propre = c.copy(lignes = c.lignes.filterNot { it.vide })
            val id = CcpuApi.enregistrerDemandePrix(login, propre)
            // A new request stores the returned id. For an existing one the id is the same, so
            // chargements is incremented instead to trigger a reload.
            if (idCourant.value != id) idCourant.value = id
            else chargements.value++
            onModifiee()
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the coroutine is not reported as a save error.
            throw e
        } catch (e: Throwable) {
            // The message falls back to the exception class name, then to a fixed text.
            erreur.value = "Enregistrement impossible : " +
                (e.message ?: e::class.simpleName ?: "erreur inconnue")
        } finally {
            enCours.value = false
        }
    }
}

/** annule la demande. */
internal fun annuler(
    courante: DemandePrix?, scope: CoroutineScope,
    confirmerAnnulation: MutableState<Boolean>, enCours: MutableState<Boolean>,
    erreur: MutableState<String?>,
    onModifiee: () -> Unit, chargements: MutableState<Int>,
) {
    // A request with no id has nothing to cancel, so the call returns without touching any state.
    val id = courante?.id ?: return
    confirmerAnnulation.value = false
    enCours.value = true
    erreur.value = null
    scope.launch {
        try {
            CcpuApi.annulerDemandePrix(id)
            recharger(onModifiee, chargements)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            erreur.value = "Annulation impossible : " +
                (e.message ?: e::class.simpleName ?: "erreur inconnue")
        } finally {
            enCours.value = false
        }
    }
}

/** Relit la fiche depuis le serveur et prévient l'appelant. */
private fun recharger(onModifiee: () -> Unit, chargements: MutableState<Int>) {
    chargements.value++
    onModifiee()
}
