/*
 * Adapts ficheTolesDialogMajPrixHtTonne into a (String) -> Unit handler by binding both price text
 * holders, so callers supply only the new text.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState

internal class FicheTolesDialogMajPrixHtTonneAction(
    private val prixHtTonnesText: MutableState<String>,
    private val prixVenteMinKgText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        ficheTolesDialogMajPrixHtTonne(
            prixHtTonnesText = prixHtTonnesText, prixVenteMinKgText = prixVenteMinKgText,
            value = value
        )
    }
}
