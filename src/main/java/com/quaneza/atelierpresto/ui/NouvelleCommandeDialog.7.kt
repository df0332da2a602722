/*
 * Lays out the new-order dialog content, choosing a side-by-side row or a stacked column from the
 * available width. Each block is wrapped in a lambda that takes a Modifier, so the same call
 * serves both layouts and only the sizing changes. Both blocks receive the rechargement state. A
 * key function maps each ElementReference to its id.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.model.ElementReference

/*
 * Contenu du dialogue : le bloc fournisseur et le bloc détails sont côte à côte
 * quand la largeur disponible dépasse 820 dp, empilés sinon.
 */
@Composable
internal fun ColumnScope.nouvelleCommandeDialogContent(
    recherche: MutableState<String>,
    fournisseurs: MutableState<EtatListe>,
    fournisseur: MutableState<ElementReference?>,
    erreurCreation: MutableState<String?>,
    rechargement: MutableState<Int>,
    contacts: MutableState<EtatListe?>,
    contact: MutableState<ElementReference?>,
    imputations: MutableState<EtatListe>,
    imputation: MutableState<ElementReference?>,
    affectations: MutableState<EtatListe>,
    affectation: MutableState<ElementReference?>
) {
    // BoxWithConstraints exposes maxWidth, so the layout choice is made again whenever the parent
    // width changes.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val wide = maxWidth > 820.dp

        // The supplier block also receives wide, so it can adapt its own content to the chosen
        // layout.
        val blocFournisseur: @Composable (Modifier) -> Unit = { modifier ->
            fournisseurBloc(
                wide,
                recherche,
                fournisseurs,
                fournisseur,
                erreurCreation,
                rechargement,
                modifier
            )
        }
        val blocDetails: @Composable (Modifier) -> Unit = { modifier ->
            FormSections(
                contacts,
                contact,
                rechargement,
                imputations,
                imputation,
                affectations,
                affectation,
                modifier
            )
        }

        if (wide) {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // Weights 1 and 1.3 split the width left after the 16 dp gap: at 1000 dp, the
                // remaining 984 dp gives about 428 dp and 556 dp.
                blocFournisseur(Modifier.weight(1f))
                blocDetails(Modifier.weight(1.3f))
            }
        } else {
            // At exactly 820 dp or less, the comparison is false, so both blocks take the full
            // width, one above the other.
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                blocFournisseur(Modifier.fillMaxWidth())
                blocDetails(Modifier.fillMaxWidth())
            }
        }
    }
}

// Clé stable des éléments affichés par ListeSelection.
internal val cleElementReference: (ElementReference) -> Any = { it.id }
