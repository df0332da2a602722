/*
 * Binds a select callback to one item, giving a no-argument handler that passes that item on when
 * invoked.
 */
package com.quaneza.atelierpresto

import com.quaneza.atelierpresto.model.TigeEcrouItem

internal class TigeEcrouSelectAction(
    private val onSelectRow: (TigeEcrouItem) -> Unit,
    private val item: TigeEcrouItem,
) : () -> Unit {
    override fun invoke() {
        onSelectRow(item)
    }
}
