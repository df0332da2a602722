/*
 * Click handler that first selects its row index, then opens the order whose id the purchase
 * carries.
 */
package com.quaneza.atelierpresto.ui

import com.quaneza.atelierpresto.model.AchatProduit

internal class HistoriqueOpenAction(
 	private val onSelect: (Int) -> Unit,
	private val index: Int,
	private val onOuvrir: (Long) -> Unit,
	private val achat: AchatProduit
) : () -> Unit {
    override fun invoke() {
		onSelect(index)
		onOuvrir(achat.idCommande)
    }
}
