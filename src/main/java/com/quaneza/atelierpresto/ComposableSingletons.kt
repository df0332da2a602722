/*
 * Keeps Compose UI fragments as shared values: an empty slot, the text and buttons of a logout
 * confirmation, and header rows for three tables. Each header lambda runs with a RowScope
 * receiver, so Modifier.weight divides the row width among its TableHeaderCell calls in proportion
 * to their weights.
 */
package com.quaneza.atelierpresto

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.quaneza.atelierpresto.ui.TableHeaderCell
import com.quaneza.atelierpresto.ui.danger

/**
 * Lambdas de composition d’écran/dialogue pour éviter des instances de lambda par appel.
 */
internal object ComposableSingletons {
    /**
     * Renders nothing, for slots that need content but should show none.
     */
    val placeholderLambda: @Composable () -> Unit = { }

    val logoutConfirmLambda: @Composable () -> Unit = {
        Text("Se déconnecter ?")
    }

    /**
     * The RowScope receiver lets this fill row-based content slots such as Material3 button
     * content.
     */
    val cancelButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Annuler")
    }

    /**
     * Uses the danger colour and bold weight to set the confirming action apart from cancel.
     */
    val logoutButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Se déconnecter", color = danger, fontWeight = FontWeight.Bold)
    }

    /**
     * Weights total 8.5, so "Repère" takes 1.5/8.5, about 17.6% of the row width.
     */
    val ordersTableHeaderLambda: @Composable RowScope.() -> Unit = {
        TableHeaderCell("Repère", Modifier.weight(1.5f))
        TableHeaderCell("N° commande", Modifier.weight(1.0f))
        TableHeaderCell("Commandée", Modifier.weight(1.0f))
        TableHeaderCell("Livrée", Modifier.weight(1.0f))
        TableHeaderCell("N° de coulée", Modifier.weight(1.1f))
        TableHeaderCell("N° d'ordre", Modifier.weight(1.2f))
        TableHeaderCell("Statut", Modifier.weight(1.0f))
        TableHeaderCell("Ép.", Modifier.weight(0.7f))
    }

    /**
     * Weights total 8.3, so "Nuance / matière" takes 1.7/8.3, about 20.5% of the width.
     */
    val colorsTableHeaderLambda: @Composable RowScope.() -> Unit = {
        TableHeaderCell("Repère", Modifier.weight(1.5f))
        TableHeaderCell("Type", Modifier.weight(0.9f))
        TableHeaderCell("N° commande", Modifier.weight(0.9f))
        TableHeaderCell("Commandée", Modifier.weight(1.0f))
        TableHeaderCell("Livrée", Modifier.weight(1.0f))
        TableHeaderCell("Nuance / matière", Modifier.weight(1.7f))
        TableHeaderCell("Ø", Modifier.weight(0.6f))
        TableHeaderCell("Qté", Modifier.weight(0.7f))
    }

    /**
     * Weights total 7.0, so "Ép." takes 0.6/7.0, about 8.6% of the width.
     */
    val stockTableHeaderLambda: @Composable RowScope.() -> Unit = {
        TableHeaderCell("Repère", Modifier.weight(1.3f))
        TableHeaderCell("Nuance", Modifier.weight(1.1f))
        TableHeaderCell("Ép.", Modifier.weight(0.6f))
        TableHeaderCell("N° de coulée", Modifier.weight(1.1f))
        TableHeaderCell("N° d'ordre", Modifier.weight(1.2f))
        TableHeaderCell("N° cde", Modifier.weight(0.8f))
        TableHeaderCell("Livrée", Modifier.weight(0.9f))
    }
}
