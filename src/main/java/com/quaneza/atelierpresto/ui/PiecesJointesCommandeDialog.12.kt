/*
 * Renders the preview area for one order attachment, followed by an open button when an attachment
 * is chosen. Both tapping the preview and pressing the button call the same onOuvrir callback.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.PieceJointeCommande

// Draws the preview of a selected attachment: its image, a placeholder, or a file
// extension badge, together with an open button.

@Composable
internal fun ApercuPieceContent(
    p: PieceJointeCommande?,
    onOuvrir: () -> Unit,
    image: ImageBitmap?,
    formSection: ColumnScope
) {
    // The aspect ratio makes the height width divided by 0.707, so a 300dp wide box is about 424dp
    // tall. The click modifier is added only when p is non-null, so the empty placeholder does
    // nothing when tapped.
    Box(
        Modifier.fillMaxWidth().aspectRatio(0.707f)
            .clip(RoundedCornerShape(10.dp)).background(surfaceSoft)
            .border(1.dp, line, RoundedCornerShape(10.dp))
            .let { if (p != null) it.clickable(onClick = onOuvrir) else it },
        contentAlignment = Alignment.Center,
    ) {
        // Branch order matters. A rendered bitmap is checked before estPdf, so a PDF whose image
        // has arrived shows the image and not the loading text. A PDF with image still null shows
        // the loading text. Any other file without an image falls to the badge.
        when {
            // Aucune pièce sélectionnée → placeholder léger.
            p == null -> Text("Choisissez un document", color = textMuted, fontSize = 12.sp)

            // Aperçu déjà rendu.
            image != null -> Image(
                bitmap = image,
                contentDescription = p.nomFichier,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )

            // PDF en cours de rendu.
            p.estPdf -> Text("Chargement de l'aperçu…", color = textMuted, fontSize = 12.sp)

            // Format non rendu → puce dont la couleur dépend de l'extension.
            else -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The pair from couleursExtension is unpacked as text colour first and badge
                // background second.
                val (fg, bg) = couleursExtension(p.extension)
                Box(
                    Modifier.size(84.dp).clip(RoundedCornerShape(20.dp)).background(bg),
                    contentAlignment = Alignment.Center,
                ) {
                    // Badge label: a blank extension becomes "?". Otherwise the extension is
                    // uppercased and cut to four characters, so "docx" shows "DOCX" and "xlsxm"
                    // shows "XLSX".
                    Text(
                        p.extension.uppercase().ifBlank { "?" }.take(4),
                        color = fg, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold,
                    )
                }
                Spacer(Modifier.height(10.dp))
                Text("Pas d'aperçu pour ce type de fichier", color = textMuted, fontSize = 12.sp,
                    textAlign = TextAlign.Center)
            }
        }
    }
    // Emitted after the box, not inside it, and only when an attachment exists, so no button
    // appears beside the placeholder.
    if (p != null) {
        SoftButton("Ouvrir ${p.nomFichier}", onOuvrir, Modifier.fillMaxWidth(), icon = AppIcons.eye, height = 36.dp)
    }
}
