/*
 * Shows an order's attachments as selectable cards and, when the container is wide enough, a
 * fixed-width preview of the chosen one beside them. Selection, pending deletion and the preview
 * bitmap are states owned by the caller: cards write the chosen and to-delete piece, and the
 * preview reads the chosen piece and bitmap.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.model.PieceJointeCommande

// Liste des pièces jointes ; en largeur suffisante, l'aperçu de la pièce choisie s'affiche à côté.
@Composable
internal fun BoxWithConstraintsScope.PiecesJointesBoxContent(
    e: EtatPieces.Pretes,
    ouvrir: (ByteArray, String, String) -> Unit,
    choisie: MutableState<PieceJointeCommande?>,
    aSupprimer: MutableState<PieceJointeCommande?>,
    apercu: MutableState<ImageBitmap?>,
) {
    // At exactly 820 dp the layout stays narrow, since the comparison is strict.
    val large = maxWidth > 820.dp
    // The list takes its modifier as a parameter so one body serves both layouts.
    val liste: @Composable (Modifier) -> Unit = { m ->
        FormSection("Documents · ${e.pieces.size}", AppIcons.File, primary, primarySoft, m) {
            // Callbacks are remembered per piece, keeping the same lambda instances across
            // recompositions.
            e.pieces.forEach { p ->
                CartePiece(
                    p,
                    p == choisie.value,
                    remember(p) { { choisie.value = p } },
                    remember(ouvrir, p) { { ouvrirPiece(ouvrir, p) } },
                    // Suppression proposée seulement pour une pièce déjà enregistrée.
                    p.idPiece?.let { remember(p) { { aSupprimer.value = p } } },
                )
            }
        }
    }
    if (large) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Weight gives the list whatever width remains after the 380 dp preview and 16 dp
            // spacing.
            liste(Modifier.weight(1f))
            ApercuPiece(
                choisie.value,
                apercu.value,
                Modifier.width(380.dp),
                remember { { choisie.value?.let { ouvrirPiece(ouvrir, it) } } },
            )
        }
    } else {
        // Without the preview, a card tap still updates the shared selection.
        liste(Modifier.fillMaxWidth())
    }
}
