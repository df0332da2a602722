/*
 * Renders two private composables for a product sheet: an order-history section and a small
 * summary tile. The history section branches on the sheet's historique list. A null list shows a
 * loading skeleton, an empty one shows an empty state, and otherwise each order becomes a table
 * row. The caller owns the row selection through selection and onSelect. Clicking a row reports
 * its index first and then opens the order by its orderId.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ShoppingCart
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.FicheProduit

/**
 * Here selection is a position in the history list, not an order id, and null means no row is
 * selected. Every row lambda recovers the position with h.indexOf(ligne), so when two rows are
 * equal, both resolve to the first one's index.
 */
@Composable
private fun Historique(
    f: FicheProduit,
    modifier: Modifier,
    selection: Int?,
    onSelect: (Int) -> Unit,
    onOuvrir: (Long) -> Unit
) {
    // Reading historique once into h lets the null check in the when narrow it for the later
    // branches. It also gives the click, selection and cell lambdas the same list to index into.
    val h = f.historique
    FormSection("Historique des commandes", AppIcons.Cart, accent, accentSoft, modifier) {
        when {
            // Null and empty are kept apart: null gets a four-row placeholder table, while an
            // empty list means the product has no orders.
            h == null -> SkeletonTableau(lignes = 4, compact = false)
            h.isEmpty() -> EmptyState(
                icon = Icons.Rounded.ShoppingCart,
                titre = "Aucune commande!",
                sousTitre = "Ce produit n'a pas encore été vendu."
            )
            else -> TableauCards(
                accent = accent,
                wide = 660.dp,
                columns = listOf(
                    Col("Commande", 106.dp),
                    Col("Client", 128.dp),
                    Col("Date", 70.dp, CellFlex),
                    Col("Qté", 40.dp, CellEnd),
                    Col("Total", 90.dp, CellEnd),
                    Col("Paiement", 80.dp, CellEnd),
                    Col("Statut", 88.dp, CellEnd),
                ),
                items = h,
                key = { it.orderId },
                onItemClick = { ligne ->
                    val idx = h.indexOf(ligne)
                    onSelect(idx)
                    KeyboardNav.explicit(idx, h.lastIndex)
                    onOuvrir(ligne.orderId)
                },
                rowModifier = { ligne, state ->
                    val idx = h.indexOf(ligne)
                    KeyboardNav.ligne(idx, selection, onSelect) {
                        // This is the row's open action handed to KeyboardNav.ligne, the same
                        // onOuvrir call that a click makes.
                        onOuvrir(ligne.orderId)
                    }
                },
                minWidth = 660.dp,
                selected = { selection == h.indexOf(it) },
                leading = { ligne, state ->
                    CellText(
                        ligne.displayId,
                        color = ink,
                        weightOverride = FontWeight.Bold,
                        contentColor = highlightContent(accent, state),
                    )
                },
                cells = { ligne, state ->
                    CellText(ligne.client, contentColor = highlightContent(ink, state))
                    CellText(ligne.date, contentColor = muted)
                    CellText(
                        ligne.quantite.toString(),
                        align = CellEnd,
                        color = ink,
                    )
                    CellText(
                        euros(ligne.total),
                        align = CellEnd,
                        color = ink,
                    )
                    CellText(
                        ligne.modePaiement.label,
                        align = CellEnd,
                        color = muted,
                    )
                    CellStatusPill(
                        statut = ligne.statut,
                        modifier = Modifier.align(CellEnd),
                        largeurMin = 118.dp
                    )
                },
            )
        }
    }
}

/**
 * Lays out a label over a value on the soft accent background, with 12 dp rounded corners. Both
 * texts are held to a single line.
 */
@Composable
internal fun Synthese(libelle: String, valeur: String, modifier: Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(accentSoft)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Text(
            libelle,
            color = accent,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
        // Only the value gets an ellipsis when it is too long; the label above is just cut at one
        // line.
        Text(
            valeur,
            color = ink,
            fontWeight = FontWeight.ExtraBold,
            fontSize = 15.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
