/*
 * Draws a centred placeholder column for an attachments dialog when there is nothing to list, and
 * maps a file extension to a pair of colours. Both rely on colour and icon values defined
 * elsewhere in the package.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This part of the file holds the empty-state block shown when no attachment exists,
// and the helper that picks the badge colours for a file extension.

@Composable
internal fun AucunePiece(
    surCible: String,
    action: @Composable ColumnScope.() -> Unit = {},
) {
    // Fills the available width with 48dp above and below, stacking children from the top and
    // centring each one horizontally.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 48.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        IconTile(AppIcons.file, textMuted, surfaceSoft, 64.dp)
        Spacer(Modifier.height(16.dp))
        Text("Aucune pièce jointe", color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        // The caller's surCible text is inserted into the sentence, so it should read naturally
        // after "sur".
        Text(
            "Aucun document n'est enregistré sur $surCible dans espace-client.example.",
            color = textSecondary, fontSize = 13.sp,
        )
        // Runs inside this ColumnScope, so caller content appears centred under the message; the
        // empty default adds nothing.
        action()
    }
}

/**
 * Lowercasing lets "PDF" and "pdf" match alike, so "DOCX" gives primary to primarySoft. An empty
 * or unlisted extension falls back to textSecondary to surfaceSoft.
 */
internal fun couleursExtension(ext: String): Pair<androidx.compose.ui.graphics.Color, androidx.compose.ui.graphics.Color> =
    when (ext.lowercase()) {
        "pdf" -> danger to dangerSoft
        "doc", "docx" -> primary to primarySoft
        "xls", "xlsx", "csv" -> statusConformeText to mintSoft
        "dwg", "dxf" -> teal to tealSoft
        "jpg", "jpeg", "png", "gif", "bmp", "tif", "tiff", "webp" -> violet to violetSoft
        else -> textSecondary to surfaceSoft
    }
