/*
 * Shows a read-only product sheet. Informations decodes the sheet's photo bytes, draws them in a
 * rounded, bordered frame or shows a placeholder, then lists fields in a FormSection. Each field
 * is a Champ row. The decoded bitmap is remembered per sheet, so it is decoded again only when a
 * different sheet is passed.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.FicheProduit
import org.jetbrains.compose.resources.decodeToImageBitmap

// Product sheet information block: photo (or placeholder) followed by a form section.
@Composable
private fun Informations(f: FicheProduit) {
    // Undecodable photo bytes are treated as no photo.
    val photo = remember(f) { f.photo?.let { runCatching { it.decodeToImageBitmap() }.getOrNull() } }

    // The frame's height follows the decode result. It is 220 dp when a bitmap exists and 110 dp
    // otherwise, so a missing or corrupt photo gives the shorter placeholder box.
    Box(
        modifier = Modifier.fillMaxWidth().height(if (photo != null) 220.dp else 110.dp)
            .clip(RoundedCornerShape(16.dp))
            .border(1.dp, Line, RoundedCornerShape(16.dp))
            .background(if (photo != null) SurfaceCard else SurfaceLight),
        contentAlignment = Alignment.Center
    ) {
        if (photo != null) {
            // ContentScale.Fit keeps the whole photo visible inside the 8 dp inset, with no
            // cropping. The product label is also the image's accessibility description.
            Image(
                bitmap = photo,
                contentDescription = f.libelle,
                modifier = Modifier.fillMaxSize().padding(8.dp),
                contentScale = ContentScale.Fit
            )
        } else {
            Text("Aucune photo", color = TextMuted, fontSize = 13.sp)
        }
    }

    // Only the label field is listed here, and each Champ call adds one row to this section.
    FormSection("Produit", AppIcons.Layers, Primary, PrimarySoft, Modifier.fillMaxWidth()) {
        Champ("Libellé", f.libelle)
    }
}

// One labelled row: fixed-width label and a selectable value.
@Composable
internal fun Champ(libelle: String, valeur: String) {
    // Top alignment keeps the label level with the first line when a long value wraps.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(
            libelle,
            Modifier.width(120.dp).padding(top = 1.dp),
            color = TextSecondary,
            fontSize = 12.sp
        )
        // weight(1f) gives the value all the width left after the 120 dp label. SelectionContainer
        // lets the user select and copy the text.
        SelectionContainer(Modifier.weight(1f)) {
            Text(valeur)
        }
    }
}
