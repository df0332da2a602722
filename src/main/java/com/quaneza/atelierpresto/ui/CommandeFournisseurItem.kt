/*
 * Renders one supplier order row in a lazy list, marking it selected when its id equals
 * selectionId and handing LigneCommande callbacks bound to that order, then draws a divider below
 * it.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.quaneza.atelierpresto.model.CommandeFournisseur

@Composable
internal fun LazyItemScope.CommandeFournisseurItem(
    items: List<CommandeFournisseur>,
    afficherStatut: Boolean,
    selectionId: String?,
    onSelect: (CommandeFournisseur) -> Unit,
    onOpen: (CommandeFournisseur) -> Unit,
    index: Int,
) {
    val commande = items[index]
    val selected = commande.id == selectionId
    // Keying remember on both the callback and the order keeps the same lambda across
    // recompositions, so LigneCommande gets stable parameters until either one changes.
    val onSelectAction = remember(onSelect, commande) {
        { onSelect(commande) }
    }
    val onOpenAction = remember(onOpen, commande) {
        { onOpen(commande) }
    }
    LigneCommande(
        c = commande,
        afficherStatut = afficherStatut,
        selected = selected,
        onClick = onSelectAction,
        onDoubleClick = onOpenAction
    )
    HorizontalDivider(color = line)
}
