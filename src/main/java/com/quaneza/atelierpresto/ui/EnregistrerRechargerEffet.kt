/*
 * Suspend block that fetches the order again through CcpuApi.ouvrirCommandeFournisseur, stores it
 * in c and hands it to onSave; any failure other than cancellation becomes a message saying the
 * change was saved but the reload failed.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.model.CommandeFournisseur
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Recharge la commande depuis le serveur puis la transmet à [onSave] ; en
 * cas d'échec, l'erreur est affichée dans [message].
 */
internal class EnregistrerRechargerEffet(
    private val onSave: (CommandeFournisseur) -> Unit,
    private val c: MutableState<CommandeFournisseur>,
    private val message: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        try {
            // c is replaced only when the fetch returns, so on failure it keeps the previous order
            // and onSave is not called.
            c.value = CcpuApi.ouvrirCommandeFournisseur(c.value)
            onSave(c.value)
        } catch (e: CancellationException) {
            // Rethrowing cancellation lets the coroutine stop normally instead of showing an
            // error; the error text falls back to the exception class name, then to a fixed
            // wording.
            throw e
        } catch (e: Throwable) { message.value = "Modification enregistr\u00e9e, mais rechargement de la fiche impossible : ${e.message ?: e::class.simpleName ?: "erreur inconnue"}" }
    }
}
