/*
 * Index-to-key adapter for a lazy list; it fetches the purchase at that index and passes both to
 * key.
 */
package com.quaneza.atelierpresto.ui

import com.quaneza.atelierpresto.model.AchatProduit

internal class HistoriqueKeyLookup(
 	private val key: (Int, AchatProduit) -> Any,
	private val items: List<AchatProduit>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
