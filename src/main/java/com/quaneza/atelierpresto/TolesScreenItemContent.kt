/*
 * Draws one table row in a lazy list for the ToleItem at the given index, highlighting it when it
 * is selected, selecting it on a click and opening it on a double click.
 */
package com.quaneza.atelierpresto

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.quaneza.atelierpresto.model.ToleItem

internal class TolesScreenItemContent(
    private val items: List<ToleItem>,
    private val selected: ToleItem?,
    private val onSelectRow: (ToleItem) -> Unit,
    private val onOpenRow: (ToleItem) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Rows are compared by id rather than by object equality. When there is no selection, the
        // id is compared against null.
        val isSelected = item.id == selected?.id
        TableRow(
            selected = isSelected,
            onClick = { onSelectRow(item) },
            onDoubleClick = { onOpenRow(item) },
        ) {
            ToleRowContent(item = item)(this)
        }
    }
}
