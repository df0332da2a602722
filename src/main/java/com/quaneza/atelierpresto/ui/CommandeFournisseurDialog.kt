/*
 * Shows a full-screen dialog to edit or view one supplier order. It works on a local copy held in
 * commandeState, which is reset only when the order id changes. That copy and a set of boolean or
 * nullable state flags are passed to the header actions, the footer buttons and the content. Those
 * pieces set the flags, and each flag opens a secondary dialog drawn after the shell: send,
 * approval, transmission, journal, attachments, delivery notes, print preview or cancellation.
 * Their confirmations call executer with the user, onSave, the copy and an ActionCommande.
 * Imputation and affectation lists load once when the dialog opens.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.data.Session
import com.quaneza.atelierpresto.model.ActionCommande
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.LigneCommandeFournisseur
import com.quaneza.atelierpresto.model.StatutCommandeFournisseur
import com.quaneza.atelierpresto.safePdfFileName
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

/**
 * In consultation mode the order is read-only whatever the user's rights. enEvidence, when given,
 * is passed down to the content as a per-line predicate. toutesCommandes is passed down as well,
 * so the content can look at other orders.
 */
@Composable
fun CommandeFournisseurDialog(
    commande: CommandeFournisseur,
    toutesCommandes: List<CommandeFournisseur>,
    onSave: (CommandeFournisseur) -> Unit,
    onDismiss: () -> Unit,
    consultation: Boolean = false,
    enEvidence: ((LigneCommandeFournisseur) -> Boolean)? = null,
) {
    // On garde une copie d'édition, réinitialisée si l'on change de commande.
    val commandeState = remember(commande.id) { mutableStateOf(commande) }
    // Holds a user-facing message. It is written by executer and read by the footer and the
    // content; null means no message.
    val message = remember { mutableStateOf<String?>(null) }
    // When true, the cancellation confirmation at the end of this function is shown.
    val confirmerAnnulation = remember { mutableStateOf(false) }
    val fenetreEnvoi = remember { mutableStateOf(false) }
    // Null hides the transmission dialog. A non-null value is the action that
    // DemandeValidationDialog shows and that onTransmettre sends to executer along with the chosen
    // validator's full name.
    val transmission = remember { mutableStateOf<ActionCommande?>(null) }
    val approbation = remember { mutableStateOf(false) }
    val journalOuvert = remember { mutableStateOf(false) }
    val bonsLivraisonOuverts = remember { mutableStateOf(false) }
    val piecesJointesOuvertes = remember { mutableStateOf(false) }
    // Two-column layout switch shared by the footer buttons (which toggle it) and the content
    // (which lays out by it).
    val deuxColonnes = remember { mutableStateOf(false) }

    // This may be null. Every executer call receives it as it is, and onVerifier falls back to an
    // empty name through orEmpty.
    val utilisateur = Session.utilisateur
    // En consultation, la commande reste en lecture seule quels que soient les droits.
    val commandeModifiable = !consultation &&
        commandeState.value.modifiablePar(utilisateur)
    // Droit exceptionnel : l'utilisateur peut modifier une commande qui n'est plus modifiable.
    val modifExceptionnelle = commandeModifiable && !commandeState.value.modifiable
    // The symbol of the edit copy's currency. It is shared by the content and the cancellation
    // dialog text.
    val symboleDevise = commandeState.value.devise.symbole

    // Listes d'imputations et d'affectations, chargées une fois à l'ouverture du dialogue.
    val listes = remember { mutableStateOf(ListesEnTete()) }
    // The key is Unit and listes is remembered without a key, so this effect runs once per dialog.
    // Switching to another order (a new commande.id) keeps the lists already loaded.
    LaunchedEffect(Unit) {
        // The two calls run one after the other. If the affectations call fails, the imputations
        // already fetched are discarded and only the error state is kept.
        listes.value = try {
            val imp = CcpuApi.listeImputations()
            val aff = CcpuApi.listeAffectations()
            ListesEnTete(imputations = imp, affectations = aff, chargement = false)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // The error text is the exception message if there is one, otherwise the exception's
            // class name, otherwise a fixed fallback.
            ListesEnTete(chargement = false, erreur = e.message ?: e::class.simpleName ?: "Erreur inconnue")
        }
    }
    // This scope is tied to the dialog's composition. Coroutines launched here, such as the
    // cancellation, are cancelled when the dialog leaves the screen.
    val scope = rememberCoroutineScope()
    // Set to true before the cancellation coroutine starts and back to false after executer
    // returns. The footer receives it so it can show the request is in progress.
    val annulationEnCours = remember { mutableStateOf(false) }
    val apercuImpression = remember { mutableStateOf(false) }
    // Imprimable : commande issue de l'API, vérifiée et non annulée.
    val imprimable = commandeState.value.id.startsWith("cmd-api-") &&
        commandeState.value.statut.verifiee &&
        commandeState.value.statut != StatutCommandeFournisseur.ANNULEE
    // Vrai pendant l'enregistrement de la commande.
    val enregistrementEnCours = remember { mutableStateOf(false) }

    // The title and subtitle come from the edit copy, so they update as soon as an action changes
    // it. A blank supplier shows as a new supplier and a blank author as a dash.
    DialogShell(
        title = "Bon de commande N° ${formatNumeroCommande(commandeState.value.numero)}",
        subtitle = listOf(
            commandeState.value.fournisseur.ifBlank { "Nouveau fournisseur" },
            commandeState.value.date,
            "Rédigée par ${commandeState.value.redacteur.ifBlank { "—" }}",
        ).joinToString(" · "),
        icon = AppIcons.Cart,
        onDismiss = onDismiss,
        maxWidth = 1800.dp,
        maxHeight = Dp.Infinity,
        fillHeight = true,
        headerExtra = {
            statusPills(consultation, modifExceptionnelle, commandeModifiable, commandeState)
        },
        alertVisible = commandeState.value.statut == StatutCommandeFournisseur.ANNULEE,
        alertText = "COMMANDE ANNULÉE",
        footer = {
            commandeFournisseurDialogActions(
                consultation, commandeState, utilisateur, onSave, imprimable, annulationEnCours, message,
                confirmerAnnulation, journalOuvert, bonsLivraisonOuverts, apercuImpression,
                piecesJointesOuvertes, onDismiss, commandeModifiable, scope, enregistrementEnCours, deuxColonnes,
            )
        },
    ) {
        // The content gets the same state holders as the footer, so edits and flags set there show
        // up in the dialogs below.
        dialogContent(
            deuxColonnes, commandeModifiable, symboleDevise, commandeState, listes, enEvidence, toutesCommandes,
            onSave, utilisateur, scope, consultation, enregistrementEnCours, message, fenetreEnvoi, approbation,
            transmission, this,
        )
    }

    // Confirming sends the order through executer. Closing only hides this window and leaves the
    // main dialog open.
    if (fenetreEnvoi.value) {
        EnvoiCommandeDialog(
            commande = commandeState.value,
            onConfirmer = {
                executer(utilisateur, onSave, commandeState, message, ActionCommande.ENVOYER)
            },
            onFermer = { fenetreEnvoi.value = false },
        )
    }

    // Approbation directe de la commande.
    if (approbation.value) {
        // onTermine closes both the approval window and the whole order dialog. onFermer closes
        // only the approval window.
        ApprobationCommandeDialog(
            commande = commandeState.value,
            onApprouvee = {
                executer(utilisateur, onSave, commandeState, message, ActionCommande.APPROUVER)
            },
            onTerminee = { dismissApprobation(onDismiss, approbation) },
            onDismiss = { approbation.value = false },
        )
    }

    // Transmission à un valideur, ou décision prise directement (vérification ou approbation).
    transmission.value?.let { action ->
        DemandeValidationDialog(
            commande = commandeState.value,
            action = action,
            onTransmise = { valideur ->
                transmettreAValideur(action, onDismiss, utilisateur, onSave, commandeState, message, valideur)
            },
            onDismiss = { transmission.value = null },
            onVerifieeParSoi = {
                executer(utilisateur, onSave, commandeState, message, ActionCommande.VERIFIER,
                    destinataire = utilisateur?.nomComplet.orEmpty())
            },
            onApprouvee = {
                executer(utilisateur, onSave, commandeState, message, ActionCommande.APPROUVER)
            },
            onTerminee = { annulerTransmission(onDismiss, transmission) },
        )
    }

    // A read-only list of journal entries with a single Fermer button.
    if (journalOuvert.value) {
        AlertDialog(
            onDismissRequest = { journalOuvert.value = false },
            containerColor = surfaceCard,
            icon = { Icon(AppIcons.Cart, contentDescription = null, tint = textSecondary) },
            title = {
                Text(
                    "Journal des actions · N° ${formatNumeroCommande(commandeState.value.numero)}",
                    color = textPrimary,
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // One line per entry in stored order; an empty journal gives an empty column.
                    commandeState.value.journal.forEach { ligne ->
                        Text(
                            "• ${ligne.horodatage} · ${ligne.auteur} — ${ligne.texte}",
                            style = MaterialTheme.typography.bodySmall,
                            color = textSecondary,
                        )
                    }
                }
            },
            confirmButton = {
                GradientButton(
                    text = "Fermer",
                    onClick = { journalOuvert.value = false },
                    height = 40.dp,
                )
            },
        )
    }

    // The order number, not its id, is passed as idCommande, together with the supplier name.
    if (piecesJointesOuvertes.value) {
        PiecesJointesCommandeDialog(
            idCommande = commandeState.value.numero.toLong(),
            fournisseur = commandeState.value.fournisseur,
            onDismiss = { piecesJointesOuvertes.value = false },
        )
    }

    // A status change from the delivery notes is written to the local copy first and then passed
    // to onSave, so the header and the caller see the same status. Editing is off in consultation
    // mode whatever the user's rights.
    if (bonsLivraisonOuverts.value) {
        BonsLivraisonDialog(
            commande = commandeState.value,
            onStatutCommande = { statut -> changerStatut(onSave, commandeState, statut) },
            onDismiss = { bonsLivraisonOuverts.value = false },
            ajoutPossible = !consultation,
        )
    }

    // Aperçu d'impression : le PDF du bon de commande est produit par l'API.
    if (apercuImpression.value) {
        // This snapshot is used only for the title and file name. charger reads commandeState
        // again when it runs, so the PDF uses the number and currency current at that moment.
        val commandeImpr = commandeState.value
        val titreApercu = "Aperçu · Bon de commande N° ${formatNumeroCommande(commandeImpr.numero)}"
        // The file name is built from the formatted number and passed through safePdfFileName
        // before it is used for saving.
        val nomFichier = safePdfFileName(
            "Bon_de_commande_${formatNumeroCommande(commandeImpr.numero)}.pdf"
        )
        // If the order has no deviseApi, the PDF request uses the apiId of its currency instead.
        ApercuImpressionDialog(
            titre = titreApercu,
            sousTitre = commandeImpr.fournisseur,
            nomFichier = nomFichier,
            charger = {
                CcpuApi.pdfBonCommande(
                    commandeState.value.numero.toLong(),
                    commandeState.value.deviseApi ?: commandeState.value.devise.apiId,
                )
            },
            onDismiss = { apercuImpression.value = false },
        )
    }

    // Dismissing or pressing Retour only hides this confirmation. The order changes only through
    // annuler, which cancels on the server first for an order that comes from it.
    if (confirmerAnnulation.value) {
        AlertDialog(
            onDismissRequest = { confirmerAnnulation.value = false },
            containerColor = surfaceCard,
            confirmButton = {
                GradientButton(
                    text = "Annuler la commande",
                    onClick = {
                        annuler(utilisateur, scope, confirmerAnnulation, commandeState, message, onSave, annulationEnCours)
                    },
                    height = 40.dp,
                )
            },
            dismissButton = {
                SoftButton(
                    text = "Retour",
                    onClick = { confirmerAnnulation.value = false },
                    height = 40.dp,
                )
            },
            title = {
                Text(
                    "Annuler le bon de commande N° ${formatNumeroCommande(commandeState.value.numero)} ?",
                    color = textPrimary,
                )
            },
            text = {
                Text(
                    "${commandeState.value.fournisseur} · ${formatMontant(commandeState.value.totalHt, symboleDevise)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = textSecondary,
                )
            },
        )
    }
}

private const val MAX_SUGGESTIONS = 8

private val HAUTEUR_MAX_LIGNES = 380.dp

/** Hauteur minimale de la carte des lignes en mode 2 colonnes. */
private val HAUTEUR_MIN_CARTE_LIGNES = 310.dp


