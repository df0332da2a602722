/*
 * Lays out one row of the rods and nuts table as eight cells inside a caller's Row, because the
 * RowScope receiver is what lets each cell take a weight. The item's type string picks an accent
 * colour and a soft tint that style the icon tile. The pill, text and dot cells read the remaining
 * fields directly. Column widths come only from the weights, so any row meant to line up with this
 * one needs the same weights in the same order.
 */
package com.quaneza.atelierpresto

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quaneza.atelierpresto.model.TigeEcrouItem
import com.quaneza.atelierpresto.ui.CellText
import com.quaneza.atelierpresto.ui.IconTile
import com.quaneza.atelierpresto.ui.Pill
import com.quaneza.atelierpresto.ui.TypePill
import com.quaneza.atelierpresto.ui.amber
import com.quaneza.atelierpresto.ui.amberSoft
import com.quaneza.atelierpresto.ui.ink
import com.quaneza.atelierpresto.ui.surfaceSoft
import com.quaneza.atelierpresto.ui.teal
import com.quaneza.atelierpresto.ui.tealSoft
import com.quaneza.atelierpresto.ui.textDark
import com.quaneza.atelierpresto.ui.textSecondary
import com.quaneza.atelierpresto.ui.violet
import com.quaneza.atelierpresto.ui.violetSoft
import com.quaneza.atelierpresto.ui.formatNumber
import com.quaneza.atelierpresto.ui.typeIcon

/**
 * Cellules de ligne de la table "Tiges & Écrous" : repère (avec la vignette
 * de catégorie colorée), type, n° commande, dates, nuance, diamètre et
 * quantité.
 */
@Composable
internal fun RowScope.TigeEcrouRowCells(item: TigeEcrouItem) {
    // "ECROUS" maps to amber and "TIGES_ECROUS" to violet; any other value, including an empty or
    // unknown type, falls back to teal.
    val typeColor = when (item.type) {
        "ECROUS" -> amber
        "TIGES_ECROUS" -> violet
        else -> teal
    }
    // This must follow the same branches as the accent above, so each tile pairs an accent with
    // its own soft tint.
    val typeSoft = when (item.type) {
        "ECROUS" -> amberSoft
        "TIGES_ECROUS" -> violetSoft
        else -> tealSoft
    }
    // The weights across the row sum to 8.3, so this cell takes 1.5/8.3, about 18% of the row's
    // width.
    Row(modifier = Modifier.weight(1.5f), verticalAlignment = Alignment.CenterVertically) {
        IconTile(typeIcon(item.type), typeColor, typeSoft, size = 30.dp)
        Spacer(Modifier.width(10.dp))
        CellText(item.repere, color = ink, fontWeight = FontWeight.Bold)
    }
    // TopStart keeps the pill at its natural size in the cell's corner rather than centring it.
    Box(modifier = Modifier.weight(0.9f), contentAlignment = Alignment.TopStart) {
        TypePill(item.type)
    }
    CellText(item.noCommande, Modifier.weight(0.9f))
    CellText(item.dateCommande, Modifier.weight(1.0f), color = textSecondary)
    CellText(item.dateLivraison, Modifier.weight(1.0f), color = textSecondary)
    Row(modifier = Modifier.weight(1.7f), verticalAlignment = Alignment.CenterVertically) {
        // The 8 dp circle takes its colour from nuanceCode, not from the nuance text shown beside
        // it.
        Box(modifier = Modifier.size(8.dp).clip(CircleShape).background(nuanceColor(item.nuanceCode)))
        Spacer(Modifier.width(8.dp))
        CellText(item.nuance, color = textDark, fontWeight = FontWeight.Medium)
    }
    Box(modifier = Modifier.weight(0.6f), contentAlignment = Alignment.TopStart) {
        // The diameter gets an M prefix, so a value of 12 renders as "M12".
        Pill("M${item.diametre}", fg = ink, bg = surfaceSoft)
    }
    // The quantity goes through formatNumber, and this cell takes 0.7/8.3, about 8% of the row.
    CellText(formatNumber(item.quantite), Modifier.weight(0.7f), color = ink, fontWeight = FontWeight.SemiBold)
}
