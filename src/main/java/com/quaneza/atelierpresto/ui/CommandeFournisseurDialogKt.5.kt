/*
 * Private pieces of a supplier-order dialog: the layout host, close and transmit handlers, the
 * journal view, status changes, the cancellation confirmation and a read-only date field. The
 * caller owns all state as MutableState objects and passes them down, so these functions share
 * that state with one another and with the caller. Close handlers first reset their own flag and
 * then call onDismiss. Actions that can fail close the dialog only on success.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import com.quaneza.atelierpresto.model.LigneCommandeFournisseur
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.quaneza.atelierpresto.model.ActionCommande
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.StatutCommandeFournisseur
import com.quaneza.atelierpresto.model.Utilisateur
import com.quaneza.atelierpresto.model.Valideur
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun dialogContent(
    deuxColonnes: MutableState<Boolean>,
    modifiable: Boolean,
    symbole: String,
    c: MutableState<CommandeFournisseur>,
    listes: MutableState<ListesEnTete>,
    enEvidence: ((LigneCommandeFournisseur) -> Boolean)?,
    toutesCommandes: List<CommandeFournisseur>,
    onSave: (CommandeFournisseur) -> Unit,
    utilisateur: Utilisateur?,
    scope: CoroutineScope,
    consultation: Boolean,
    enregistrementEnCours: MutableState<Boolean>,
    message: MutableState<String?>,
    fenetreEnvoi: MutableState<Boolean>,
    approbation: MutableState<Boolean>,
    transmission: MutableState<ActionCommande?>,
    columnScope: ColumnScope
) {
    // The weight modifier is built inside columnScope because weight exists only in ColumnScope;
    // passing `this` gives boxWithConstraintsContent the BoxWithConstraints scope and its measured
    // constraints.
    BoxWithConstraints(
        modifier = with(columnScope) { Modifier.fillMaxWidth().weight(1f) }
    ) {
        boxWithConstraintsContent(deuxColonnes, modifiable, symbole, c, listes, enEvidence, toutesCommandes, onSave, utilisateur, scope, consultation, enregistrementEnCours, message, fenetreEnvoi, approbation, transmission)
    }
}

internal fun dismissApprobation(
    onDismiss: () -> Unit,
    approbation: MutableState<Boolean>
) {
    // The approval flag is cleared before onDismiss runs, so the caller already sees the window as
    // closed.
    approbation.value = false
    onDismiss()
}

internal fun transmettreAValideur(
    action: ActionCommande,
    onDismiss: () -> Unit,
    utilisateur: Utilisateur?,
    onSave: (CommandeFournisseur) -> Unit,
    c: MutableState<CommandeFournisseur>,
    message: MutableState<String?>,
    dest: Valideur
) {
    // onDismiss runs only when executer returns true; on false the dialog stays open. dest.nom is
    // passed as the target name.
    if (executer(utilisateur, onSave, c, message, action, dest.nom)) onDismiss()
}

internal fun annulerTransmission(onDismiss: () -> Unit, transmission: MutableState<ActionCommande?>) {
    // Setting transmission to null leaves no pending action, so nothing is carried into the next
    // opening.
    transmission.value = null
    onDismiss()
}


/** Titre de la vue journal : « Suivi / Journal · N° <numéro> ». */
@Composable
private fun journalTitre(c: MutableState<CommandeFournisseur>) {
    Text(
        "Suivi / Journal · N° ${formatNumeroCommande(c.value.numero)}",
        fontWeight = FontWeight.Bold
    )
}

/** Contenu de la vue Suivi / Journal : le journal de la commande. */
@Composable
private fun journalContenu(c: MutableState<CommandeFournisseur>) {
    ListeJournal(c.value.journal)
}

internal fun changerStatut(
    onSave: (CommandeFournisseur) -> Unit,
    c: MutableState<CommandeFournisseur>,
    statut: StatutCommandeFournisseur
) {
    // The guard skips copy and onSave when the chosen status equals the current one, so
    // re-selecting the same status saves nothing.
    if (statut != c.value.statut) {
        // copy() préserve le journal.
        c.value = c.value.copy(statut = statut)
        onSave(c.value)
    }
}


/** Titre de la fenêtre : identifie la commande ciblée. */
@Composable
private fun texteAnnulation(c: MutableState<CommandeFournisseur>) {
    Text("Annuler la commande N° ${formatNumeroCommande(c.value.numero)} ?")
}

/** Corps de la confirmation : fournisseur, montant, et mention du portail selon l'origine de la commande. */
@Composable
private fun texteConfirmation(symbole: String, c: MutableState<CommandeFournisseur>) {
    // A blank supplier is replaced by a placeholder, so an empty fournisseur gives "Fournisseur
    // non renseigné · <amount> HT".
    val resume = listOf(
        c.value.fournisseur.ifBlank { "Fournisseur non renseigné" },
        "${formatMontant(c.value.totalHt, symbole)} HT"
    ).joinToString(" · ")
    // The portal mention is appended only when the order id starts with "cmd-api-"; any other id
    // gets the plain sentence.
    Text(
        "$resume\n\nLa commande passera au statut « Annulée »" +
            (if (c.value.id.startsWith("cmd-api-")) " sur portail-commandes.example" else "") +
            ". Cette action est définitive."
    )
}

/** Champ « Date » de l’en-tête, en lecture seule. */
@Composable
internal fun blocEnTeteDate(c: CommandeFournisseur, m: Modifier) {
    // The empty change callback together with readOnly = true means the date can only be
    // displayed.
    DateFormField("Date", c.date, {}, m, readOnly = true)
}
