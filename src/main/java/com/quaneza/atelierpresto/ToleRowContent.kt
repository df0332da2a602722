/*
 * Draws one ToleItem as a row of table cells inside a RowScope that the caller supplies. The class
 * is itself a composable function of a RowScope, called from row content as ToleRowContent(item)(this).
 * The single isHorsStock flag sets both the icon colours and the status
 * pill, so the two always agree. Each cell's width comes from its Modifier.weight.
 */
package com.quaneza.atelierpresto

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quaneza.atelierpresto.model.ToleItem
import com.quaneza.atelierpresto.ui.AppIcons
import com.quaneza.atelierpresto.ui.CellText
import com.quaneza.atelierpresto.ui.IconTile
import com.quaneza.atelierpresto.ui.Pill
import com.quaneza.atelierpresto.ui.danger
import com.quaneza.atelierpresto.ui.dangerSoft
import com.quaneza.atelierpresto.ui.ink
import com.quaneza.atelierpresto.ui.mintSoft
import com.quaneza.atelierpresto.ui.primary
import com.quaneza.atelierpresto.ui.statusConformeText
import com.quaneza.atelierpresto.ui.surfaceSoft
import com.quaneza.atelierpresto.ui.teal
import com.quaneza.atelierpresto.ui.tealSoft
import com.quaneza.atelierpresto.ui.textSecondary

class ToleRowContent(private val item: ToleItem) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(tableRow: RowScope) {
        // Making tableRow the receiver brings Modifier.weight into scope, because weight is only
        // defined inside a RowScope.
        with(tableRow) {
                // Tôle
                Row(
                    modifier = Modifier.weight(1.5f),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Uses the same isHorsStock test as the status pill below, so a
                    // danger-coloured icon always appears next to "Hors stock".
                    IconTile(
                        icon = AppIcons.layers,
                        tint = if (item.isHorsStock) danger else teal,
                        bg = if (item.isHorsStock) dangerSoft else tealSoft,
                        size = 30.dp
                    )
                    // Spacer keeps a fixed 10 dp gap between the 30 dp icon and the repere text.
                    Spacer(Modifier.width(10.dp))
                    CellText(item.repere, color = ink, weight2 = FontWeight.Bold)
                }

                // The weights in this row add up to 8.5. Each cell gets its share of the row
                // width, so a weight of 1f is 1/8.5, about 11.8%, and the 1.5f Tôle cell is about
                // 17.6%.
                CellText(item.noCommande, modifier = Modifier.weight(1f))
                CellText(
                    item.dateCommande,
                    modifier = Modifier.weight(1f),
                    color = textSecondary
                )
                CellText(
                    item.dateLivraison,
                    modifier = Modifier.weight(1f),
                    color = textSecondary
                )
                // noCoulee is the only column after the first that is coloured primary and
                // semibold.
                CellText(
                    item.noCoulee,
                    modifier = Modifier.weight(1.1f),
                    color = primary,
                    weight2 = FontWeight.SemiBold
                )
                CellText(item.noOrdre, modifier = Modifier.weight(1.2f))

                // Statut
                Box(modifier = Modifier.weight(1f)) {
                    // With only two branches, any item that is not isHorsStock counts as in stock.
                    if (item.isHorsStock) {
                        Pill("Hors stock", danger, dangerSoft, compact = true)
                    } else {
                        Pill("En stock", statusConformeText, mintSoft, compact = true)
                    }
                }

                // Épaisseur
                Box(modifier = Modifier.weight(0.7f)) {
                    // epaisseur is written as-is with " mm" added. Unlike the status pills, this
                    // one is not compact.
                    Pill(
                        "${item.epaisseur} mm",
                        color = ink,
                        bg = surfaceSoft
                    )
                }
        }
    }
}
