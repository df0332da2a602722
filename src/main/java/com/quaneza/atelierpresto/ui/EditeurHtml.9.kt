/*
 * Draws two pieces of the editor's menus and toolbar. One is the items of a grouped command, each
 * of which closes its dropdown before running its action. The other is a clickable colour swatch
 * whose backing shows whether it is active.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Items d'une commande regroupee, dans le scope du DropdownMenu. */
@Composable
internal fun ColumnScope.boutonMenuContent(
    menu: MenuEditeur,
    ouvert: MutableState<Boolean>,
    onApresAction: () -> Unit,
) {
    // Builds one item per entry, in list order; onApresAction runs only after the entry's own
    // action has returned.
    menu.entrees.forEach { entree ->
        DropdownMenuItem(
            text = { ContenuEntreeMenu(entree) },
            onClick = {
                // Ferme le menu avant d'executer l'action choisie
                ouvert.value = false
                entree.action()
                onApresAction()
            },
        )
    }
}

/**
 * Gives a 30dp rounded touch target; onClickLabel hands the colour name to accessibility services.
 */
@Composable
internal fun PastilleCouleur(
    couleur: Color,
    nom: String,
    active: Boolean,
    onClick: () -> Unit,
) {
    Box(
        Modifier
            .size(30.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(
                if (active) {
                    // Only the active swatch gets the primarySoft backing, which marks the
                    // selected colour.
                    primarySoft
                } else {
                    androidx.compose.ui.graphics.Color.Transparent
                },
            )
            .focusProperties { canFocus = false }
            .clickable(
                onClickLabel = "Couleur du texte : $nom",
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Shows the colour itself as a 14dp square, centred inside the larger target.
        Box(Modifier.size(14.dp).clip(RoundedCornerShape(4.dp)).background(couleur))
    }
}
