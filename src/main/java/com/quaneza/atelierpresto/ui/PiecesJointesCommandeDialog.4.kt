/*
 * Renders one attached piece of an order as a selectable card row. The row holds a badge built
 * from the file extension, then the file name with its type, size and optional mail pill, then an
 * open button and, when a remover is given, a delete button. Selection comes from the caller
 * through choisie, and taps only invoke callbacks, so the card keeps no state of its own beyond
 * its animated colors.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.PieceJointeCommande

/**
 * The card for one attached piece, with its extension badge, file name,
 * pills and its open and remove buttons.
 */
@Composable
internal fun CartePiece(
    p: PieceJointeCommande,
    choisie: Boolean,
    onChoisir: () -> Unit,
    onOuvrir: () -> Unit,
    onSupprimer: (() -> Unit)?,
    /** Double-clic sur la carte. Optionnel. */
    onDoubleClic: (() -> Unit)? = null,
    /** Affiche la pastille « Ajoutée au mail ». */
    ajoutee: Boolean = false,
) {
    // Background and border animate whenever choisie flips, so selecting a card fades its colors
    // instead of switching them at once.
    val fond by animateColorAsState(if (choisie) primarySoft else surfaceLight)
    val bord by animateColorAsState(if (choisie) primary else line)
    // The pair is split so the first color tints the badge text and the second fills the badge
    // box.
    val (couleurExt, fondExt) = couleursExtension(p.extension)
    // combinedClickable is used only when onDoubleClic is given, because it makes single taps wait
    // to rule out a double tap; otherwise a plain clickable reacts to a single tap right away.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(fond)
            .border(1.dp, bord, RoundedCornerShape(14.dp))
            .then(
                if (onDoubleClic != null) Modifier.combinedClickable(
                    onClick = onChoisir,
                    onDoubleClick = onDoubleClic,
                ) else Modifier.clickable(onClick = onChoisir)
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(fondExt),
            contentAlignment = Alignment.Center,
        ) {
            // ifBlank runs before take, so a blank extension shows "?", while "jpeg" shows "JPEG"
            // and "markdown" is cut to "MARK".
            Text(
                text = p.extension.uppercase().ifBlank { "?" }.take(4),
                color = couleurExt, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold,
            )
        }
        Spacer(Modifier.width(12.dp))
        // The weight gives the text column all the leftover width, so the buttons keep their place
        // at the end and a long name is cut with an ellipsis.
        Column(modifier = Modifier.weight(1f)) {
            Text(p.nomFichier, color = textDark, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(modifier = Modifier.padding(top = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (p.type.isNotBlank()) Pill(p.type, accent, accentSoft)
                Text(taille(p.contenu.size), color = textSecondary, fontSize = 12.sp)
                if (ajoutee) Pill("Ajoutée au mail", statusConformeText, mintSoft)
            }
        }
        Spacer(Modifier.width(8.dp))
        SoftButton("Ouvrir", onOuvrir, icon = AppIcons.eye, minHeight = 36.dp)
        // With no onSupprimer, both the spacer and the delete button are left out, and the card
        // ends with Ouvrir.
        if (onSupprimer != null) {
            Spacer(Modifier.width(6.dp))
            RoundIconButton(AppIcons.trash, onSupprimer, "Supprimer la pièce jointe",
                tint = danger, size = 36.dp)
        }
    }
}
