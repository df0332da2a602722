/*
 * Draws a toolbar button for one MenuEditeur and the dropdown list of its actions that opens
 * beneath it. A single remembered boolean drives both parts: a click on the button sets it, while
 * the menu's dismiss request and any item click clear it, and the button's background changes
 * colour while it is set. Each entry becomes one menu item (boutonMenuContent), and choosing any
 * item closes the menu before onApresAction runs.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Bouton de la barre d'outils qui ouvre le menu déroulant de l'éditeur.
@Composable
internal fun BoutonMenu(menu: MenuEditeur, onApresAction: () -> Unit) {
    // Kept across recompositions but local to this button, so each BoutonMenu opens and closes its
    // own menu independently; it starts closed.
    val ouvert = remember { mutableStateOf(false) }
    // The Box holds both the button and the DropdownMenu, so the popup is anchored to the button's
    // position.
    Box {
        // Clip comes before background and clickable so the fill and the press ripple stay inside
        // the 8 dp rounded corners.
        Row(
            Modifier.height(30.dp).clip(RoundedCornerShape(8.dp)).background(
                if (ouvert.value) primarySoft else surfaceCard
            ).border(1.dp, line, RoundedCornerShape(8.dp)).clickable(
                onClickLabel = menu.titre
            ) {
                // Clicking only ever opens the menu; closing happens through onDismissRequest or
                // an item click, never through this handler.
                ouvert.value = true
            }.padding(horizontal = 10.dp), Arrangement.spacedBy(6.dp), Alignment.CenterVertically
        ) {
            Icon(menu.icone, null, Modifier.size(15.dp), primary)
            Text(menu.titre, color = textDark, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Icon(AppIcons.chevronDown, null, Modifier.size(14.dp), textMuted)
        }

        // Width is held between 220 and 360 dp, so long titles and descriptions are cut off with
        // an ellipsis instead of widening the popup.
        DropdownMenu(
            expanded = ouvert.value,
            onDismissRequest = { ouvert.value = false },
            modifier = Modifier.widthIn(min = 220.dp, max = 360.dp).background(surfaceCard)
        ) {
            boutonMenuContent(menu, ouvert, onApresAction)
        }
    }
}
