/*
 * Builds three form sections (contact, imputation, affectation) stacked in one column. Each
 * section reads a nullable list state and writes the picked reference back into its own
 * MutableState. All sections receive the same reload counter, so a reload requested from any one
 * of them changes a single shared value.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.model.ElementReference

@Composable
private fun AffectationContent(
    affectations: MutableState<EtatListe>,
    affectation: MutableState<ElementReference?>,
    rechargement: MutableState<Int>
) {
    // Reading both values here makes this composable recompose whenever the list or the selection
    // changes.
    val liste = affectations.value
    val reference = affectation.value
    // With no keys, remember keeps one lambda across recompositions, bound to the first state
    // passed in; a null argument clears the selection.
    val onSelect = remember { { ref: ElementReference? -> affectation.value = ref } }
    // Bumping the counter asks for the lists to be reloaded
    val onRecharge: () -> Unit = remember { { rechargement.value = rechargement.value + 1 } }
    Pastilles(liste, reference, onSelect, onRecharge, "Aucune affectation")
}

// ---------------------------------------------------------------------------
// Sections du formulaire
// ---------------------------------------------------------------------------

@Composable
internal fun FormSections(
    contacts: MutableState<EtatListe?>,
    contact: MutableState<ElementReference?>,
    rechargement: MutableState<Int>,
    imputations: MutableState<EtatListe>,
    imputation: MutableState<ElementReference?>,
    affectations: MutableState<EtatListe>,
    affectation: MutableState<ElementReference?>,
    modifier: Modifier
) {
    // Sections are left-aligned with 16dp between them, and the caller's modifier applies only to
    // the column.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
        FormSection("Contact", AppIcons.user, primary, primarySoft, Modifier.fillMaxWidth()) {
            // The same rechargement state goes to every section, so one increment reaches all
            // three.
            ContactContent(contacts, contact, rechargement)
        }
        FormSection("Imputation", AppIcons.pin, violet, violetSoft, Modifier.fillMaxWidth()) {
            ImputationContent(imputations, imputation, rechargement)
        }
        FormSection("Affectation", AppIcons.layers, mint, mintSoft, Modifier.fillMaxWidth()) {
            AffectationContent(affectations, affectation, rechargement)
        }
    }
}
