/*
 * Renders one supplier as a clickable Compose row that swaps between selected and unselected
 * colours, showing the name, a locality/country subtitle, an optional status tag and the id. The
 * caller owns the selection state and the click callback, and the row only reflects them.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.Fournisseur

// Draws one supplier line: icon, name, location details and status tags.
@Composable
internal fun LigneFournisseur(f: Fournisseur, selectionne: Boolean, onClick: () -> Unit) {
    // Background and clickable come before padding, so both the tint and the tap area cover the
    // padded margins too.
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(if (selectionne) PrimarySoft else SurfaceCard)
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconTile(AppIcons.Package, if (selectionne) Primary else Teal, if (selectionne) Color.White else TealSoft, size = 32.dp)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives this column the leftover width, so a long name is cut with an ellipsis
        // and the tag and id stay at the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(f.nom, color = if (selectionne) Primary else Ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The country is only shown when it is not France.
            val sousTitre = listOf(
                f.localite,
                f.pays.takeIf { !it.equals("FRANCE", ignoreCase = true) } ?: ""
            ).filter { it.isNotBlank() }.joinToString(" · ")
            // Blank entries are filtered out before joining, so a blank locality with a French
            // country gives an empty subtitle and no second line. For example, "Lyon" with
            // "Belgique" gives "Lyon · Belgique".
            if (sousTitre.isNotEmpty()) {
                Text(sousTitre, color = TextSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // A single tag stands for both flags, and only suspendu is passed, so when both flags are
        // set the tag receives true.
        if (f.suspendu || f.sousSurveillance) {
            Spacer(Modifier.width(8.dp))
            EtiquetteFournisseur(f.suspendu)
        }
        // The id label appears only for positive ids. Zero or negative ids show nothing here.
        if (f.id > 0) {
            Spacer(Modifier.width(8.dp))
            Text("#${f.id}", color = TextMuted, fontSize = 11.sp)
        }
    }
}
