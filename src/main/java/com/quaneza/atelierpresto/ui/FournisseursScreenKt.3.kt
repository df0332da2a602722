/*
 * Renders the suppliers screen's detail pane from a selection state held by the caller, and lets
 * the detail sheet open the supplier form by writing to two more caller-owned states.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.Fournisseur

// Detail pane of the suppliers screen: a placeholder card when no supplier is selected,
// otherwise the selected supplier's detail sheet.
@Composable
internal fun fournisseurDetail(
    wide: Boolean,
    commandes: List<CommandeFournisseur>,
    onCommandesChange: (List<CommandeFournisseur>) -> Unit,
    selection: MutableState<Fournisseur?>,
    aModifier: MutableState<Fournisseur?>,
    formulaireOuvert: MutableState<Boolean>,
    m: Modifier,
) {
    // Reading selection.value here makes this pane recompose whenever the selection changes.
    val f = selection.value
    if (f == null) {
        PrestoCard(m) {
            Text(
                "Choisissez un fournisseur dans la liste\npour voir la fiche détail.",
                color = TextSecondary,
            )
        }
    } else {
        // key(f.id) : la fiche repart d'un état neuf pour chaque fournisseur sélectionné.
        key(f.id) {
            FicheFournisseur(f, m, wide, commandes, onCommandesChange) {
                // When FicheFournisseur calls this lambda, the shown supplier becomes the one to
                // edit and the form is flagged open.
                aModifier.value = f
                formulaireOuvert.value = true
            }
        }
    }
}
