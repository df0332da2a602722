/*
 * Draws two private building blocks for an editor's menus and toolbars: a square icon button whose
 * background and icon tint show whether it is selected and enabled, and the content of a menu
 * entry with a bold label and an optional one-line detail.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ---------------------------------------------------------------------------
// Bouton icône carré
// ---------------------------------------------------------------------------

@Composable
private fun BoutonIconeCorps(
    icone: ImageVector,
    description: String,
    selectionne: Boolean,
    actif: Boolean,
    onClick: () -> Unit
) {
    // The clip comes before the background and clickable, so both the fill and the click ripple
    // follow the 8dp rounded shape. When actif is false, clickable is disabled and onClick is
    // never called.
    Box(
        modifier = Modifier
            .size(30.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (selectionne) primarySoft else Color.Transparent)
            .clickable(enabled = actif, onClickLabel = description, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Disabled takes priority over selected. A button that is disabled but selected gets the
        // muted half-alpha tint, but it keeps the primarySoft background, because the background
        // checks only selectionne.
        val teinte = when {
            !actif -> textMuted.copy(alpha = 0.5f)
            selectionne -> primary
            else -> textDark
        }
        Icon(icone, contentDescription = description, tint = teinte, modifier = Modifier.size(17.dp))
    }
}

// ---------------------------------------------------------------------------
// Contenu d'une entrée du menu
// ---------------------------------------------------------------------------

/**
 * Une entrée du menu. Affiche un libellé principal en gras et, s'il n'est pas vide, un
 * détail secondaire en gris sur une seule ligne.
 */
@Composable
internal fun ContenuEntreeMenu(entree: EntreeMenuEditeur) {
    Column {
        Text(entree.libelle, color = textDark, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        // isNotBlank also skips details made only of whitespace, so no empty grey line appears
        // under the label.
        if (entree.detail.isNotBlank()) {
            Text(
                entree.detail,
                color = textMuted,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
