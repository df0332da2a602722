/*
 * Draws one price-request row from an index. It reads the shared selection state, builds select
 * and open callbacks that write to it, and picks the wide or compact row.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.quaneza.atelierpresto.model.DemandePrix

/** Contenu d'un élément de la liste des demandes de prix : ligne large ou
 *  compacte selon [large], suivie d'un séparateur. */
class DemandesPrixItem(
    private val items: List<DemandePrix>,
    private val large: Boolean,
    private val selectionId: androidx.compose.runtime.MutableState<Long?>,
    private val fiche: androidx.compose.runtime.MutableState<DemandePrix?>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val d = items[index]
        // An item with no id is never shown as selected, even while selectionId is null.
        val selectionnee = d.id != null && d.id == selectionId.value
        // Keyed on d so the callbacks stay the same object across recompositions of an unchanged
        // item.
        val selectionner: () -> Unit = remember(d) { { selectionId.value = d.id } }
        // Ouvrir la fiche sélectionne aussi la ligne.
        val ouvrir: () -> Unit = remember(d) {
            {
                selectionId.value = d.id
                fiche.value = d
            }
        }
        if (large) {
            LigneDemandeLarge(d, selectionnee, selectionner, ouvrir)
        } else {
            LigneDemandeCompacte(d, selectionnee, ouvrir)
        }
        HorizontalDivider(color = Line)
    }
}
