/*
 * Binds one source item to the toggle callback, so a click handler with no arguments can pass that
 * item on.
 */
package com.quaneza.atelierpresto.ui

import com.quaneza.atelierpresto.model.TigeEcrouItem

internal class ToggleItemAction(
    private val onToggle: (TigeEcrouItem) -> Unit,
    private val item: TigeEcrouItem,
) : () -> Unit {
    override fun invoke() {
        onToggle(item)
    }
}
