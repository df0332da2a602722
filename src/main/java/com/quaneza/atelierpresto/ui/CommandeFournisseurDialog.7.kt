/*
 * Draws an order's event journal as a vertical timeline inside a dialog. Each event becomes a row
 * with a dot on the left, a connecting line down to the next row, and the event text with its
 * timestamp and author on the right.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.EvenementCommande

// Journal list of order events, shown newest first, or a short message when
// the list is empty.
@Composable
internal fun ListeJournal(journal: List<com.quaneza.atelierpresto.model.EvenementCommande>) {
    if (journal.isEmpty()) {
        // The early return means no scrolling column is built when there are no events, and the
        // muted message is shown in its place.
        Text("Aucun événement", color = textMuted, fontSize = 13.sp); return
    }
    // The column is at least 320dp wide and at most 420dp tall, so longer journals scroll rather
    // than stretching the dialog.
    Column(
        Modifier
            .widthIn(min = 320.dp)
            .heightIn(max = 420.dp)
            .verticalScroll(rememberScrollState())
    ) {
        // asReversed reads the list back to front without copying it, so index 0 here is the
        // journal's last element.
        journal.asReversed().forEachIndexed { i, e ->
            Row(Modifier.height(IntrinsicSize.Min)) {
                // Colonne chronologique : point + ligne verticale entre étapes.
                Column(
                    Modifier
                        .width(18.dp)
                        .fillMaxHeight(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(Modifier.height(5.dp))
                    // Only the first row's dot uses primary and only its text is SemiBold, which
                    // marks the most recent event.
                    Box(
                        Modifier
                            .size(9.dp)
                            .clip(CircleShape)
                            .background(if (i == 0) primary else line)
                    )
                    // Every row but the bottom one gets a connector. With three events, rows 0 and
                    // 1 draw a line and row 2 does not.
                    if (i < journal.lastIndex) {
                        // weight(1f) fills the height left under the dot, which IntrinsicSize.Min
                        // fixes to the text column's height.
                        Box(
                            Modifier
                                .width(2.dp)
                                .weight(1f)
                                .background(line)
                        )
                    }
                }
                Spacer(Modifier.width(10.dp))
                // The bottom padding counts in the row height, so the connector also spans the gap
                // before the next dot.
                Column(Modifier.padding(bottom = 14.dp)) {
                    Text(
                        e.texte, color = textDark, fontSize = 13.sp,
                        fontWeight = if (i == 0) FontWeight.SemiBold else FontWeight.Normal
                    )
                    // A blank author shows as a dash, giving "horodatage · —".
                    Text(
                        e.horodatage + " · " + e.auteur.ifBlank { "—" },
                        color = textMuted, fontSize = 11.sp
                    )
                }
            }
        }
    }
}
