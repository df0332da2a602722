/*
 * Renders one row of a lazy list of TigeEcrouItem values by index, working out whether the item
 * has an API id and whether that id is queued, then passing both flags and two click callbacks to
 * SourceRow.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.model.TigeEcrouItem

internal class SourceListItem(
    private val items: List<TigeEcrouItem>,
    private val onToggle: (TigeEcrouItem) -> Unit,
    private val onAdd: (TigeEcrouItem) -> Unit,
    private val queuedIds: Set<Long>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        val apiId = CcpuApi.apiIdOf(item)
        // A null id short-circuits to not queued, so queuedIds is consulted only for items that
        // have an id.
        val isQueued = apiId != null && queuedIds.contains(apiId)
        val hasId = CcpuApi.apiIdOf(item) != null
        // Keyed on the callback and item, so the same lambda is reused across recompositions until
        // either changes.
        val toggleAction = remember(onToggle, item) { ToggleItemAction(onToggle, item) }
        val addAction = remember(onAdd, item) { AddItemAction(onAdd, item) }
        SourceRow(
            item,
            isQueued,
            hasId,
            toggleAction,
            addAction
        )
    }
}
