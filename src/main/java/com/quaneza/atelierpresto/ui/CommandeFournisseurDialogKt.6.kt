/*
 * Builds the header section of a supplier order form and a dialog for editing its observations.
 * Every editable field reports a change by passing a modified copy of the order to onChange, so
 * the caller owns the order and must feed the new copy back in. The header reads the shared
 * observationsOuvertes flag only to set it to true. ObservationsDialog keeps its own draft text
 * and hands it back only when confirmed.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.ElementReference

// Content of the "BlocEnTete" header section: the adaptive date, supplier
// reference, affair and total rows, and the observations field with its open button.
@Composable
internal fun blocEnTete(scope: ColumnScope, c: CommandeFournisseur, onChange: (CommandeFournisseur) -> Unit, modifiable: Boolean, affectation: ElementReference?, listes: ListesEnTete, indication: String?, symbole: String, observationsOuvertes: MutableState<Boolean>) {
    // The date is shown but never editable, whatever modifiable says.
    val date: @Composable (Modifier) -> Unit = { modifier -> blocEnTeteDate(c, modifier) }
    // Each field sends a copy of the order with its own value changed.
    val dateLivraison: @Composable (Modifier) -> Unit = { modifier -> DateLivraisonField(c, onChange, modifiable, modifier) }
    // The shown value comes from the affectation parameter, while a selection writes the label and
    // its id into a copy of c.
    val champAffectation: @Composable (Modifier) -> Unit = { modifier ->
        c.AffectationField(affectation, listes, onChange, indication, modifiable, modifier)
    }
    val refFournisseur: @Composable (Modifier) -> Unit = { modifier -> RefFournisseurField(c, onChange, modifiable, modifier) }
    val affaire: @Composable (Modifier) -> Unit = { modifier -> AffaireField(c, onChange, modifiable, modifier) }
    // The total is recomputed from c.totalHt on every recomposition and formatted with symbole,
    // so it tracks the order it is given and cannot be typed into.
    val total: @Composable (Modifier) -> Unit = { modifier -> c.TotalField(symbole, modifier) }
    // maxWidth decides the layout: from 860.dp the six fields share one row; below, they split
    // into two rows of three.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Wide screens get a single row, narrower ones two stacked rows.
        if (maxWidth >= 860.dp) {
            FormRow { FullFormRow(date, dateLivraison, champAffectation, refFournisseur, affaire, total) }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                FormRow { DatesAndAffectationRow(date, dateLivraison, champAffectation) }
                FormRow { ReferenceRow(refFournisseur, affaire, total) }
            }
        }
    }
    // Keying remember on onChange and c rebuilds the lambda for each new order; without c as a key
    // it would copy an earlier order and overwrite later edits to other fields.
    val onObservations = remember(onChange, c) { { texte: String -> onChange(c.copy(observations = texte)) } }
    // The field shows at most two lines, and the icon opens the full text by setting
    // observationsOuvertes to true. Nothing in this function sets it back to false.
    ZoneTexte(
        label = "Observation(s)",
        valeur = c.observations,
        onChange = onObservations,
        readOnly = !modifiable,
        lignesMax = 2,
        action = {
            val ouvrir = remember { { observationsOuvertes.value = true } }
            RoundIconButton(
                icon = AppIcons.Agrandir,
                onClick = ouvrir,
                contentDescription = if (modifiable) "Ouvrir et modifier les observations" else "Afficher les observations",
                size = 28.dp,
            )
        },
    )
}

/**
 * Validating calls onValider with the draft and then onDismiss. Cancelling or dismissing from
 * outside calls only onDismiss, which discards the draft.
 */
@Composable
private fun ObservationsDialog(initial: String, onValider: (String) -> Unit, onDismiss: () -> Unit) {
    // With no key, initial is read only when the dialog first enters composition. Later changes to
    // initial do not reset the draft while it stays shown.
    var texte by remember { mutableStateOf(initial) }
    // The dialog spans 90% of the available width, and its text field is fixed at 180.dp tall.
    AlertDialog(
        onDismissRequest = { onDismiss() },
        modifier = Modifier.fillMaxWidth(0.9f),
        confirmButton = {
            TextButton(
                content = { Text(text = "Valider") },
                onClick = {
                    onValider(texte)
                    onDismiss()
                },
            )
        },
        dismissButton = { TextButton(content = { Text(text = "Annuler") }, onClick = onDismiss) },
        title = { Text(text = "Observation(s)") },
        text = {
            OutlinedTextField(
                value = texte,
                onValueChange = { texte = it },
                modifier = Modifier.fillMaxWidth().height(180.dp),
            )
        },
    )
}
