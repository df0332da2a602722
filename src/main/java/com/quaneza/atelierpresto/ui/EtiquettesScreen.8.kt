/*
 * Draws an on-screen preview of a printed label from a LabelJob, or a placeholder when none is
 * selected. The preview box width is treated as 50 label millimetres, and every position, width
 * and font size is a multiple of that unit. barcodeCanvas draws the barcode's bars from a list of
 * module widths.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.printing.LabelJob

@Composable
internal fun BoxWithConstraintsScope.labelPreviewContent(job: LabelJob?) {
    // With no job, only the centred placeholder text is shown; the early return skips all label
    // content.
    if (job == null) {
        Text(
            "Aucune étiquette sélectionnée",
            color = TextMuted, fontSize = 12.sp, textAlign = TextAlign.Center,
            modifier = Modifier.align(Alignment.Center).padding(16.dp)
        )
        return
    }
    // u is one label millimetre in the preview. For example, a 300 dp wide box gives u = 6 dp, so
    // width(u * 46) is 276 dp.
    val u = maxWidth / 50
    val density = androidx.compose.ui.platform.LocalDensity.current
    // Font sizes depend on density and u, so the text scales with the box just as the positions
    // do.
    fun font(mm: Float) = labelPreviewFont(density, u, mm)

    // Repère — le plus grand
    Text(
        job.item.repere,
        fontSize = font(5.2f), color = Color.Black, fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center, maxLines = 1,
        modifier = labelPreviewAt(u, 2f, 2.6f).width(u * 46)
    )
    // Filet
    Box(
        labelPreviewAt(u, 3f, 10.5f).width(u * 44).height(u * 0.3f)
            .background(Color.Black)
    )
    // Date CDE / N° CDE sur la ligne
    Text(
        "Cde : ${job.item.dateCommande.ifBlank { "-" }}",
        fontSize = font(3.3f), color = Color.Black,
        modifier = labelPreviewAt(u, 3f, 12.6f)
    )
    // This shares the y position of the order-date line but is right-aligned across 44 mm from x =
    // 3, so the order number ends at the right edge of that line.
    Text(
        "N° ${job.item.noCommande.ifBlank { "-" }}",
        fontSize = font(3.3f), color = Color.Black, maxLines = 1,
        textAlign = TextAlign.End,
        modifier = labelPreviewAt(u, 3f, 12.6f).width(u * 44)
    )
    Text(
        "Livraison : ${job.item.dateLivraison.ifBlank { "-" }}",
        fontSize = font(3.3f), color = Color.Black,
        modifier = labelPreviewAt(u, 3f, 17.1f)
    )
    // QTE
    Text(
        "Quantité : ${job.item.quantite} pcs",
        fontSize = font(4f), color = Color.Black, fontWeight = FontWeight.SemiBold,
        modifier = labelPreviewAt(u, 3f, 21.6f)
    )
    // Code barre + IdCCPU
    val barcodeStart = 42f - 13.5f   // haut du code barre, au-dessus du texte IdCCPU (y = 42)
    // barcodeStart is 28.5 mm, so bars 13 mm tall end at 41.5 mm, just above the IdCCPU text
    // placed at y = 42.
    Barcode(job.idCCPU.toString(), mm = u,
        modifier = Modifier.offset(y = u * barcodeStart).fillMaxWidth().height(u * 13))
    Text(
        job.idCCPU.toString(), fontSize = font(2.6f), color = Color.Black,
        textAlign = TextAlign.Center,
        modifier = labelPreviewAt(u, 0f, 42f).fillMaxWidth()
    )

    // Badge ×copies
    if (job.copies > 1) {
        // The copies badge appears only for more than one copy and sits over the label's top-right
        // corner.
        Pill(
            "× ${job.copies}", Primary, PrimarySoft,
            modifier = Modifier.align(Alignment.TopEnd).padding(4.dp)
        )
    }
}

// Trace les barres d'un code-barres, centrées horizontalement ; les largeurs paires sont des barres.
private fun barcodeCanvas(mm: Dp, widths: List<Int>, drawScope: androidx.compose.ui.graphics.drawscope.DrawScope) {
    val totalModules = widths.sum()
    // One module is a quarter of u. For example, with u = 6 px, each module is 1.5 px wide.
    val unit = drawScope.run { mm.toPx() } * 0.25f   // largeur d'un module
    // The leftover width is split evenly to centre the barcode. For example, with a width of 300
    // px and 100 modules of 1.5 px, drawing starts at x = 75.
    var x = (drawScope.size.width - totalModules * unit) / 2
    var bar = true
    // Widths alternate between bar and space, starting with a bar. Spaces only advance x.
    widths.forEach { w ->
        if (bar) {
            drawScope.drawRect(Color.Black, Offset(x, 0f),
                Size(w * unit, drawScope.size.height))
        }
        x += w * unit
        bar = !bar
    }
}
