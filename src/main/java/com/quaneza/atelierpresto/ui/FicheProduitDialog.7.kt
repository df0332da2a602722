/*
 * Draws one product's purchase history inside a parent column: summary tiles computed from the
 * purchase lines, then a bordered table with a fixed header over a scrolling list of rows. No
 * selection state is kept here; the selected index and both callbacks come from the caller and go
 * straight to the row builder.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.AchatProduit

// Content of the purchase history section: a summary row and the list of orders for one product.
@Composable
internal fun ColumnScope.historiqueContent(
    h: List<AchatProduit>, selection: Int?, onSelect: (Int) -> Unit, onOuvrir: (Long) -> Unit,
) {
    // With no purchase lines, only a muted message is shown and the summary and table are skipped.
    if (h.isEmpty()) {
        Text("Ce produit n'a encore jamais été commandé", color = textMuted, fontSize = 13.sp)
        return
    }
    val quantiteTotale = h.sumOf { it.quantite }
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Orders are counted by distinct order id, so ids [7, 7, 9] give 2 even though three lines
        // exist.
        Synthese("Commandes", formatNumber(h.distinctBy { it.idCommande }.size.toDouble()), Modifier.weight(1f))
        Synthese("Quantité totale", formatQuantite(quantiteTotale), Modifier.weight(1f))
        // Takes the first line in list order with a positive unit price, so prices [0, 12.5, 10]
        // show 12.5; a dash appears when none is positive.
        Synthese("Dernier prix HT", h.firstOrNull { it.prixUnitaire > 0 }?.let { formatMontant(it.prixUnitaire) } ?: "—", Modifier.weight(1.2f))
    }
    // The weight makes the table fill the height left after the summary row, and clipping before
    // the border keeps the contents inside the rounded corners.
    Column(
        Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(12.dp)).border(1.dp, line, RoundedCornerShape(12.dp))
    ) {
        TableHeaderRow {
            // Same cells and weights as LigneAchat: Commande, Date, Quantité, Prix HT.
            TableHeaderCell("Commande", Modifier.weight(1f))
            TableHeaderCell("Date", Modifier.weight(1f))
            TableHeaderCell("Quantité", Modifier.weight(0.8f), horizontalAlignment = Alignment.End)
            TableHeaderCell("Prix HT", Modifier.weight(1f), horizontalAlignment = Alignment.End)
        }
        // The weight confines the list to the space below the header so only the rows scroll.
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            historiqueLazyList(h, selection, onSelect, onOuvrir)
        }
    }
}

/** Les lignes d'achat ; une commande peut porter plusieurs lignes, d'où l'index dans la clé. */
internal fun LazyListScope.historiqueLazyList(h: List<AchatProduit>, selection: Int?, onSelect: (Int) -> Unit, onOuvrir: (Long) -> Unit) =
    items(h.size, key = { "${h[it].idCommande}-$it" }) { i -> HistoriqueItem(h, selection, onSelect, onOuvrir)(this, i) }
