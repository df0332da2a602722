/*
 * Draws one selectable row of the labels list from a TigeEcrouItem. The caller owns the queued and
 * printable flags and the click handlers, so the row only reports taps and double taps and changes
 * its look only when recomposed with new values.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.TigeEcrouItem

// One source row: selection box, reference and dates, type pill and quantity.
// A row that cannot be printed is not clickable.
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun SourceRow(
    item: TigeEcrouItem,
    queued: Boolean,
    printable: Boolean,
    onClick: () -> Unit,
    onDoubleClick: () -> Unit,
) {
    // Toggling queued fades between the two colors instead of switching at once, and each row
    // keeps its own animation state.
    val bg by animateColorAsState(if (queued) primarySoft else surfaceCard)
    // The outer padding sits outside the clip and background and spaces the rows apart. The inner
    // padding sits inside the rounded clickable surface, so the tint and touch area cover the
    // whole card. With enabled false, both tap and double tap are ignored.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 2.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .combinedClickable(
                onClick = onClick,
                onDoubleClick = onDoubleClick,
                enabled = printable,
            )
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Hand-drawn checkbox: when queued it is filled and bordered with primary, otherwise it
        // takes the card color with a line-colored border.
        Box(
            Modifier
                .size(20.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(if (queued) primary else surfaceCard)
                .border(1.5.dp, if (queued) primary else line, RoundedCornerShape(6.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The null content description makes the check visual only.
            if (queued) Icon(AppIcons.Check, null, Modifier.size(13.dp), tint = Color.White)
        }
        Spacer(Modifier.width(12.dp))
        // Weight gives this column whatever width the fixed-size box, spacers, pill and quantity
        // leave over, so a long reference is cut to one line.
        Column(Modifier.weight(1f)) {
            Text(item.repere, color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            // Blank dates show as a dash, for example an empty order date gives "Cde — · Livr. …".
            Text(
                if (printable) {
                    "Cde ${item.dateCommande.ifBlank { "—" }} · Livr. ${item.dateLivraison.ifBlank { "—" }}"
                } else {
                    "Fiche non enregistrée : pas d'idCCPU"
                },
                color = if (printable) textSecondary else danger,
                fontSize = 12.sp,
                maxLines = 1,
            )
        }
        TypePill(item.type)
        Spacer(Modifier.width(10.dp))
        // The fixed width and end alignment keep the quantities lined up as one column across
        // rows.
        Text(formatNumber(item.quantite.toDouble()) + " pcs", Modifier.width(72.dp), color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End)
    }
}
