/*
 * Renders two composables for a product sheet: an order-history section and a small summary tile.
 * The history section draws the sheet's historique through historiqueContent. The caller owns the
 * row selection through selection and onSelect; opening a row's order goes to onOuvrir with the
 * order's number.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
 * selected. A row's click selects it; its double click also opens its order.
 */
@Composable
internal fun Historique(
    f: FicheProduit,
    modifier: Modifier,
    selection: Int?,
    onSelect: (Int) -> Unit,
    onOuvrir: (Long) -> Unit
) {
    FormSection("Historique des commandes", AppIcons.cart, accent, accentSoft, modifier) {
        historiqueContent(f.historique, selection, onSelect, onOuvrir)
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
