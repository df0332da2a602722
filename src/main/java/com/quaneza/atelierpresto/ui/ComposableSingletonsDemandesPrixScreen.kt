/*
 * Defines the header row of the price-request table as a single reusable RowScope lambda, created
 * once for every use.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ktlint")
internal object ComposableSingletonsDemandesPrixScreen {
    /**
     * Statut takes a fixed 150.dp, and the weights share the remaining width. They total 7.7, so
     * Objet gets about a third of it (2.6/7.7).
     */
    val `lambda-1`: @Composable RowScope.() -> Unit = {
            TableHeaderCell("N°", Modifier.weight(0.6f))
            TableHeaderCell("Objet", Modifier.weight(2.6f))
            TableHeaderCell("Affaire", Modifier.weight(1.4f))
            TableHeaderCell("Date", Modifier.weight(0.9f))
            TableHeaderCell("Envois", Modifier.weight(0.9f))
            TableHeaderCell("Rédacteur", Modifier.weight(1.3f))
            TableHeaderCell("Statut", Modifier.width(150.dp))
        }
}
