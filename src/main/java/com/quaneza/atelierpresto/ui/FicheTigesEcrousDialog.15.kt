/*
 * Shows a tappable list of order lines (LigneCommande) for picking one against a requested type,
 * diameter and grade (NuanceTigeEcrou). Each row gets two flags from the line's own checks: a full
 * match from correspondA and a diameter-only match from memeDiametre. The flags set the row's
 * tint, border and pill. Tapping a row hands that line to onChoose.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.LigneCommande
import com.quaneza.atelierpresto.model.NuanceTigeEcrou

/**
 * This is an extension on ColumnScope, so it must be called inside a Column; an empty lignes list
 * draws an empty column.
 */
@Composable
internal fun ColumnScope.ChoixLigneCommandeDialogContent(
    lignes: List<LigneCommande>,
    type: String,
    diametre: String,
    nuance: NuanceTigeEcrou,
    onChoose: (LigneCommande) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        lignes.forEach { ligne ->
            val nuanceOk = ligne.correspondA(type, diametre, nuance)
            // The nuance is not passed here, so a line can share the diameter without matching the
            // grade.
            val diametreOk = ligne.memeDiametre(type, diametre)
            // Either match gives the soft tint, but only a full match gets the primary border. The
            // whole padded row is the click target.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (nuanceOk) primarySoft else if (diametreOk) primarySoft else surfaceCard)
                    .border(1.dp, if (nuanceOk) primary else line, RoundedCornerShape(12.dp))
                    .clickable { onChoose(ligne) }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f gives the text column whatever width the pill and the two 80dp columns
                // leave, so long designations are cut with an ellipsis.
                Column(modifier = Modifier.weight(1f)) {
                    Text(ligne.designation, color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // A blank delivery date shows as a dash, and the BL part appears only when
                    // noBl is not blank. For example, a blank date with no BL reads "Livraison —".
                    Text(
                        "Livraison ${ligne.dateLivraison.ifBlank { "—" }}" +
                            if (ligne.noBl.isNotBlank()) " · BL ${ligne.noBl}" else "",
                        color = textSecondary,
                        fontSize = 12.sp,
                    )
                }
                // A full match takes priority, so at most one pill shows, and none shows when
                // neither flag is set.
                if (nuanceOk) Pill(text = "Correspond", bg = primary, fg = Color.White)
                else if (diametreOk) Pill(text = "Même diamètre", bg = primary, fg = Color.White)
                Spacer(Modifier.width(12.dp))
                // Quantity and price sit in fixed-width, right-aligned columns so the figures line
                // up from row to row.
                Text("${formatNumber(ligne.quantite)} pcs", modifier = Modifier.width(80.dp), color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End)
                Text("${formatNumber(ligne.prixHtUnite, 2)} €", modifier = Modifier.width(80.dp), color = textSecondary, fontSize = 13.sp, textAlign = TextAlign.End)
            }
        }
    }
}
