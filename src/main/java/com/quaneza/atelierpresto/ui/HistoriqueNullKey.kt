/*
 * Returns null for every index in range, though an index outside items still throws from the list
 * access.
 */
package com.quaneza.atelierpresto.ui

import com.quaneza.atelierpresto.model.AchatProduit

internal class HistoriqueNullKey(
 	private val items: List<AchatProduit>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
		// The item is looked up but carries no content type.
		items[index]
        return null
    }
}
