/*
 * Draws one row of the sheet table for the element at the given index. It reads seven fields from
 * a ToleItem and lays them out as cells or pills in weighted columns. The cells are placed inside
 * TableRow's content block.
 */
package com.quaneza.atelierpresto

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.quaneza.atelierpresto.model.ToleItem
import com.quaneza.atelierpresto.ui.CellText
import com.quaneza.atelierpresto.ui.Ink
import com.quaneza.atelierpresto.ui.Pill
import com.quaneza.atelierpresto.ui.Primary
import com.quaneza.atelierpresto.ui.SurfaceSoft
import com.quaneza.atelierpresto.ui.TextSecondary

/** Ligne du tableau des tôles : repère / nuance / épaisseur / coulée / ordre / commande / livraison. */
class ListingTolesScreenItems4(
    private val items: List<*>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        idx: Int
    ) {
        // Every element must be a ToleItem, or the cast throws ClassCastException.
        val item = items[idx] as ToleItem
        // The empty lambdas are wrapped in remember so the same instances are reused across
        // recompositions.
        TableRow(
            false,
            remember { {} },
            remember { {} }
        ) {
            // The column weights add up to 7.0, so the repere column takes 1.3/7, about 18.6% of
            // the row width.
            CellText(
                item.repere,
                Modifier.weight(1.3f),
                Ink,
                FontWeight.Bold
            )
            // The Box takes the weight so the pill keeps its own size inside the column.
            Box(Modifier.weight(1.1f)) {
                // The background is the nuance colour at 12% alpha, and the text uses the same
                // colour fully opaque.
                Pill(
                    item.nuanceLabel,
                    Color(item.nuance.colorHex),
                    Color(item.nuance.colorHex).copy(0.12f)
                )
            }
            Box(Modifier.weight(0.6f)) {
                Pill(
                    "${item.epaisseur} mm",
                    Ink,
                    SurfaceSoft
                )
            }
            CellText(
                item.noCoulee,
                Modifier.weight(1.1f),
                Primary,
                FontWeight.SemiBold
            )
            CellText(
                item.noOrdre,
                Modifier.weight(1.2f)
            )
            CellText(
                item.noCommande,
                Modifier.weight(0.8f)
            )
            CellText(
                item.dateLivraison,
                Modifier.weight(0.9f),
                TextSecondary
            )
        }
    }
}
