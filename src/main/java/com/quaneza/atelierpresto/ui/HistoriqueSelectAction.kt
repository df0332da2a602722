/*
 * Click handler that reports its fixed row index to onSelect.
 */
package com.quaneza.atelierpresto.ui

internal class HistoriqueSelectAction(
 	private val onSelect: (Int) -> Unit,
	private val index: Int
) : () -> Unit {
    override fun invoke() {
        onSelect(index)
    }
}
