/*
 * Composes the supplier-orders header: it reads the error and refresh-date states for its
 * subtitle, and its buttons only write to the reload counter and the new-order flag.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp

// Header of the supplier orders screen and its action buttons.
@Composable
internal fun screenHeaderContent(
    erreurDelegate: MutableState<String?>, derniereActualisationDelegate: MutableState<String?>,
    rechargementDelegate: MutableState<Int>, choixNouvelleDelegate: MutableState<Boolean>,
) {
    // Reading through the delegate makes this composable recompose when the error changes.
    val erreur by erreurDelegate
    val derniereActualisation by derniereActualisationDelegate
    
    // An error message replaces the default tagline; when there is no refresh date, listOfNotNull
    // drops it, so the subtitle holds only the first part.
    ScreenHeader(
        "Commandes fournisseur",
        listOfNotNull(
            erreur?.let { "Impossible de charger les commandes : $it" }
                ?: "De la rédaction à la comptabilisation · commandes.example",
            derniereActualisation?.let { "Dernière actualisation le $it" },
        ).joinToString(" · "), AppIcons.cart,
    ) {
        // Each tap increments the counter, so every press produces a new value.
        SoftButton("Actualiser", { rechargementDelegate.value++ }, icon = AppIcons.reset, minHeight = 44.dp)
        // This only sets the flag to true; nothing here resets it.
        GradientButton(
            "Nouvelle commande",
            onClick = { choixNouvelleDelegate.value = true },
            icon = AppIcons.plus,
        )
    }
}
