/*
 * Binds an open callback to one item, giving a no-argument handler that passes that item on when
 * invoked.
 */
package com.quaneza.atelierpresto

import com.quaneza.atelierpresto.model.TigeEcrouItem

internal class TigeEcrouOpenAction(
    private val onOpenRow: (TigeEcrouItem) -> Unit,
    private val item: TigeEcrouItem,
) : () -> Unit {
    override fun invoke() {
        onOpenRow(item)
    }
}
