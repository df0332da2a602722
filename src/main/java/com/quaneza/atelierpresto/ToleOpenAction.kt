/*
 * Binds an open callback to one item, giving a no-argument handler that forwards that item.
 */
package com.quaneza.atelierpresto

import com.quaneza.atelierpresto.model.ToleItem

internal class ToleOpenAction(
    private val onOpenRow: (ToleItem) -> Unit,
    private val item: ToleItem,
) : () -> Unit {
    override fun invoke() {
        onOpenRow(item)
    }
}
