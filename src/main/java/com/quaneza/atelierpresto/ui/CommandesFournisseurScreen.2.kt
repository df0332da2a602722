/*
 * Wraps the order list body in a card, forwarding every display option and callback unchanged.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.quaneza.atelierpresto.model.CommandeFournisseur

// Supplier orders shown inside a PrestoCard.
@Composable
internal fun SectionCommandes(titre: String, couleur: Color, fond: Color, commandes: List<CommandeFournisseur>, afficherStatut: Boolean, selectionId: String?, onSelect: (CommandeFournisseur) -> Unit, onOpen: (CommandeFournisseur) -> Unit, hauteurMax: Dp?, modifier: Modifier = Modifier, filtres: (@Composable () -> Unit)? = null) {
    // The caller's modifier applies to the outer card, not to the inner content.
    PrestoCard(modifier = modifier) {
        // Arguments are positional, so they must follow the content composable's parameter order,
        // which differs from this function's own order.
        sectionCommandesContenu(commandes, hauteurMax, afficherStatut, selectionId, onSelect, onOpen, filtres, couleur, titre, fond)
    }
}
