/*
 * Loads the completed supplier order, swaps it by id into the current list and opens it as the
 * detail; a failure stores a message instead.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.model.CommandeFournisseur

import java.util.concurrent.CancellationException

suspend fun ouvrirCommande(
    c: CommandeFournisseur,
    onCommandesChange: (List<CommandeFournisseur>) -> Unit,
    erreur: MutableState<String?>,
    commandesActuelles: State<List<CommandeFournisseur>>,
    fiche: MutableState<CommandeFournisseur?>,
    ouvertureEnCours: MutableState<Boolean>,
) {
    try {
        val completee = CcpuApi.ouvrirCommandeFournisseur(c)
        erreur.value = null
        // Remplace la commande complétée dans la liste actuelle.
        onCommandesChange(
            commandesActuelles.value.map { if (it.id == completee.id) completee else it },
        )
        fiche.value = completee
    } catch (e: CancellationException) {
        // Cancellation propagates so the caller's coroutine stops without an error being shown.
        throw e
    } catch (e: Throwable) {
        // A null message falls back to the class name, e.g. IOException on order 42 gives
        // "commande 42 : IOException".
        erreur.value = "commande ${c.numero} : ${e.message ?: e::class.simpleName ?: "erreur inconnue"}"
    } finally {
        ouvertureEnCours.value = false
    }
}
