/*
 * Draws one purchase-history row by index, followed by a divider, flagging odd indices and the row
 * equal to selection, with click handlers built from HistoriqueSelectAction and
 * HistoriqueOpenAction.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.quaneza.atelierpresto.model.AchatProduit

internal class HistoriqueItem(
 	private val items: List<AchatProduit>,
	private val selection: Int?,
	private val onSelect: (Int) -> Unit,
	private val onOuvrir: (Long) -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val achat = items[index]
		// Index 3 gives true; index 0 or 4 gives false.
		val isOdd = index % 2 == 1
		// A null selection matches no row.
		val isSelected = selection == index
		val selectAction = remember(onSelect, index) { HistoriqueSelectAction(onSelect, index) }
		// Rebuilt when the purchase at this index changes, so the opened id follows the current
		// item.
		val openAction = remember(onSelect, index, onOuvrir, achat) { HistoriqueOpenAction(onSelect, index, onOuvrir, achat) }
		LigneAchat(
            achat,
            isOdd,
            isSelected,
            selectAction,
            openAction
        )
        HorizontalDivider(color = line)
    }
}
