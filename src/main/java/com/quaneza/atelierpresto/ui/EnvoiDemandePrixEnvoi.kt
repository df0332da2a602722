/*
 * Wraps the state captured by the price-request send dialog into a no-argument function object, so
 * it can be used anywhere a () -> Unit is expected, such as a button click. Each click forwards
 * every field to envoyerDemandePrix. That includes the MutableState holders for the in-progress flag, the
 * error, the sent flag, the subject and the extra attachments, which envoyerDemandePrix can update.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import com.mohamedrejeb.richeditor.model.RichTextState
import com.quaneza.atelierpresto.GmailAuth
import com.quaneza.atelierpresto.model.FournisseurConsulte
import com.quaneza.atelierpresto.model.PieceJointe
import com.quaneza.atelierpresto.model.Utilisateur
import kotlinx.coroutines.CoroutineScope

/**
 * Action du bouton d'envoi : appelle [envoyerDemandePrix] avec l'état capturé du dialogue.
 */
internal class EnvoyerDemandePrix(
    private val bloquant: String?,
    private val piece: PieceJointe?,
    private val scope: CoroutineScope,
    private val envoiEnCours: MutableState<Boolean>,
    private val erreurEnvoi: MutableState<String?>,
    private val idDemande: Long,
    private val liste: List<String>,
    private val message: RichTextState,
    private val utilisateur: Utilisateur?,
    private val gmail: GmailAuth,
    private val fournisseur: FournisseurConsulte,
    private val onEnvoyee: () -> Unit,
    private val onDismiss: () -> Unit,
    private val mailEnvoye: MutableState<Boolean>,
    private val objet: MutableState<String>,
    private val autresPieces: MutableState<List<PieceJointe>>
) : () -> Unit {
        /**
         * Each call passes the same captured references again. A MutableState or the RichTextState
         * therefore gives its value at click time, while idDemande, liste and bloquant stay as
         * they were captured.
         */
        override fun invoke() {
            // Arguments are positional and must follow envoyerDemandePrix's parameter order. envoiEnCours and
            // mailEnvoye share a type, as do onEnvoyee and onDismiss, so swapping either pair
            // would still compile.
            envoyerDemandePrix(
                bloquant,
                piece,
                scope,
                envoiEnCours,
                erreurEnvoi,
                idDemande,
                liste,
                message,
                utilisateur,
                gmail,
                fournisseur,
                onEnvoyee,
                onDismiss,
                mailEnvoye,
                objet,
                autresPieces
            )
        }
    }
