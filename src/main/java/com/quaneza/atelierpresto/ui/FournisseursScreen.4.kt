/*
 * Draws one contact row: a small muted icon beside text that the user can select and copy.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** Ligne de coordonnée (icône + texte sélectionnable). */
@Composable
internal fun Coordonnee(icone: ImageVector, texte: String) {
    // Vertical centering keeps the 13 dp icon level with the middle of the text line.
    Row(
        modifier = Modifier.padding(top = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The null content description makes accessibility services skip the icon, so only the
        // text is read aloud.
        Icon(icone, null, Modifier.size(13.dp), tint = textMuted)
        Spacer(Modifier.width(6.dp))
        // Only the text is wrapped for selection, so selecting it never takes in the icon.
        SelectionContainer { Text(texte) }
    }
}
