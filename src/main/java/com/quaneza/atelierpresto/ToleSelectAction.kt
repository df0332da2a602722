/*
 * Binds a select callback to one item, giving a no-argument handler that forwards that item.
 */
package com.quaneza.atelierpresto

import com.quaneza.atelierpresto.model.ToleItem

internal class ToleSelectAction(
    private val onSelectRow: (ToleItem) -> Unit,
    private val item: ToleItem,
) : () -> Unit {
    override fun invoke() {
        onSelectRow(item)
    }
}
