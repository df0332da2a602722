/*
 * Send action of the order-sending dialog: mails the purchase order through GmailApi, records the
 * sending on the server with CcpuApi.envoiCommandeFournisseur, then hands over to the caller. The
 * MutableState holders are the dialog's: envoiEnCours blocks a second launch, and mailEnvoye lets
 * a retry skip the mail and only redo the server record.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import com.mohamedrejeb.richeditor.model.RichTextState
import com.quaneza.atelierpresto.GmailAuth
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.data.GmailApi
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.EnvoiCommande
import com.quaneza.atelierpresto.model.PieceJointe
import com.quaneza.atelierpresto.model.Utilisateur
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Action du bouton d'envoi : appelle [envoyerCommande] avec l'état capturé du dialogue. */
internal class EnvoiCommandeDialogEnvoi(
    private val bloquant: String?,
    private val bon: PieceJointe?,
    private val scope: CoroutineScope,
    private val envoiEnCours: MutableState<Boolean>,
    private val erreurEnvoi: MutableState<String?>,
    private val commande: CommandeFournisseur,
    private val destinataires: List<String>,
    private val message: RichTextState,
    private val utilisateur: Utilisateur?,
    private val gmail: GmailAuth,
    private val onConfirmer: () -> Unit,
    private val onFermer: () -> Unit,
    private val mailEnvoye: MutableState<Boolean>,
    private val objet: MutableState<String>,
    private val autresPieces: List<PieceJointe>,
) : () -> Unit {
    override fun invoke() = envoyerCommande(
        bloquant, bon, scope, envoiEnCours, erreurEnvoi, commande, destinataires, message, utilisateur, gmail,
        onConfirmer, onFermer, mailEnvoye, objet, autresPieces,
    )
}

/**
 * Envoie le bon de commande (et les pièces choisies) au fournisseur, puis enregistre l'envoi sur
 * le serveur pour une commande qui en vient.
 */
internal fun envoyerCommande(
    bloquant: String?,
    bon: PieceJointe?,
    scope: CoroutineScope,
    envoiEnCours: MutableState<Boolean>,
    erreurEnvoi: MutableState<String?>,
    commande: CommandeFournisseur,
    destinataires: List<String>,
    message: RichTextState,
    utilisateur: Utilisateur?,
    gmail: GmailAuth,
    onConfirmer: () -> Unit,
    onFermer: () -> Unit,
    mailEnvoye: MutableState<Boolean>,
    objet: MutableState<String>,
    autresPieces: List<PieceJointe>,
) {
    val pdf = bon ?: return
    if (bloquant != null || envoiEnCours.value) return
    envoiEnCours.value = true
    erreurEnvoi.value = null
    scope.launch {
        try {
            // Au nouvel essai, un mail déjà parti n'est pas renvoyé.
            if (!mailEnvoye.value) {
                GmailApi.envoyer(
                    EnvoiCommande(
                        commande.numero, destinataires, emptyList(), objet.value.trim(),
                        mailSigneHtml(message.toHtml(), utilisateur),
                        message.toText().trim() + signatureMailTexte(utilisateur),
                        listOf(pdf) + autresPieces,
                    ),
                    gmail,
                )
                mailEnvoye.value = true
            }
            // Like the approval, only an order held on the server is recorded there.
            if (commande.id.startsWith("cmd-api-")) CcpuApi.envoiCommandeFournisseur(commande.numero)
            onConfirmer()
            onFermer()
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            erreurEnvoi.value = (if (mailEnvoye.value) "Mail envoyé, mais envoi non enregistré sur le serveur : " else "Envoi impossible : ") +
                (t.message ?: t::class.simpleName ?: "erreur inconnue")
        } finally {
            envoiEnCours.value = false
        }
    }
}
