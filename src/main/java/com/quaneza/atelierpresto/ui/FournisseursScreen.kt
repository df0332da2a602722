/*
 * Shows a searchable supplier list with a detail sheet and an edit dialog. A coroutine effect
 * loads suppliers from CcpuApi for the current search text and stores the list, any load error and
 * the refreshed selection in remembered state holders. The list is filtered again locally before
 * display. The holders themselves are handed to contenuFournisseurs and sauverFournisseur, so all
 * of them read and write the same state.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.Fournisseur

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

/** Champ de recherche, liste et fiche fournisseurs consultables dans la vue globale. */
@Composable
fun FournisseursScreen(
    commandes: List<CommandeFournisseur>,
    onCommandesChange: (List<CommandeFournisseur>) -> Unit,
) {
    var rechercheState = remember { mutableStateOf("") }
    var fournisseursState = remember { mutableStateOf<List<Fournisseur>?>(null) }
    var erreurChargementState = remember { mutableStateOf<String?>(null) }
    // Used only as an effect key: changing its value reruns the load with the same search text.
    var rechargementState = remember { mutableStateOf(0) }
    var selectionneState = remember { mutableStateOf<Fournisseur?>(null) }
    var formulaireOuvertState = remember { mutableStateOf(false) }
    var aModifierState = remember { mutableStateOf<Fournisseur?>(null) }
    // A new search value cancels the running effect, even during the delay, so only text left
    // unchanged for 350 ms reaches the API. A blank search loads at once.
    LaunchedEffect(rechercheState.value, rechargementState.value) {
        // Anti-rebond pendant la saisie
        if (rechercheState.value.isNotBlank()) delay(350)
        try {
            var liste: List<Fournisseur> = CcpuApi.listeGlobaleFournisseurs(rechercheState.value)
            // The error is cleared only on success; a failed load keeps the previous list.
            erreurChargementState.value = null
            fournisseursState.value = liste
            // Conserve la sélection courante, rafraîchie depuis la nouvelle liste si elle y figure
            var conservee: Fournisseur? = if (selectionneState.value != null) {
                liste.find(fun(it: Fournisseur): Boolean {
                    return it.id == selectionneState.value!!.id
                }) ?: selectionneState.value!!
            } else {
                null
            }
            selectionneState.value = conservee
        } catch (e: Throwable) {
            // Rethrown so a load superseded by a newer key ends as a cancellation instead of being
            // shown as an error.
            if (e is CancellationException) {
                throw e
            }
            // Falls back from the exception message to its class name, then to a fixed text.
            erreurChargementState.value = e.message ?: e::class.simpleName ?: "Erreur inconnue"
        }
    }
    // Recomputed only when the loaded list or the search text changes.
    var trouves: List<Fournisseur> = remember(fournisseursState.value, rechercheState.value) { (fournisseursState.value ?: emptyList()).filter(fun(it: Fournisseur): Boolean {
        return it.correspond(rechercheState.value)
    }) }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        fournisseursContenu(fournisseursState, rechargementState, aModifierState, formulaireOuvertState, trouves, rechercheState, erreurChargementState, selectionneState, commandes, onCommandesChange)
    }
    // The dialog stays open until its dismiss callback resets the flag.
    if (formulaireOuvertState.value) {
        FournisseurFormDialog(aModifierState.value, fun(it: Fournisseur): Unit {
            onFournisseurSaved(fournisseursState, selectionneState, rechargementState, it)
        }, fun(): Unit {
            formulaireOuvertState.value = false
        })
    }
}
