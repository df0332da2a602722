/*
 * Renders one Fournisseur row by index, marks it selected when its id matches the shared
 * selection, and sets the selection on click.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.quaneza.atelierpresto.model.Fournisseur

class FournisseurItem(
    private val items: List<Fournisseur>,
    private val selection: MutableState<Fournisseur?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val f = items[index]
        // The match is by id, so a different instance with the same id still shows as selected. A
        // null selection selects nothing.
        val selected = selection.value?.id == f.id
        // The lambda is keyed on f only. selection is the same holder across recompositions.
        val onClick: () -> Unit = remember(f) { { selection.value = f } }
        LigneFournisseur(f, selected, onClick)
        HorizontalDivider(color = line)
    }
}
