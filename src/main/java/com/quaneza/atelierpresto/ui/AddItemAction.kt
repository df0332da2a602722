/*
 * Binds one source item to the add callback and passes it on unchanged each time it is invoked.
 */
package com.quaneza.atelierpresto.ui

import com.quaneza.atelierpresto.model.TigeEcrouItem

internal class AddItemAction(
    private val onAdd: (TigeEcrouItem) -> Unit,
    private val item: TigeEcrouItem,
) : () -> Unit {
    override fun invoke() {
        onAdd(item)
    }
}
