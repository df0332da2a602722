/*
 * Draws one lazy-list row by index: it fetches the item, marks it selected when its id equals the
 * selected item's id, and shows that id as text in a table row.
 */
package com.quaneza.atelierpresto

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.quaneza.atelierpresto.model.TigeEcrouItem

class TigeEcrouRowItem(
    private val items: List<TigeEcrouItem>,
    private val selectedItem: TigeEcrouItem?,
    private val onSelectRow: (TigeEcrouItem) -> Unit,
    private val onOpenRow: (TigeEcrouItem) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        it: Int
    ) {
        val item = items[it]
        // With no selected item, the right side is null, so no row is marked selected.
        val isSelected = item.id == selectedItem?.id
        TableRow(
            isSelected,
            remember(onSelectRow, item) { TigeEcrouSelectAction(onSelectRow, item) },
            remember(onOpenRow, item) { TigeEcrouOpenAction(onOpenRow, item) }
        ) {
            TigeEcrouRowCells(item)
        }
    }
}
