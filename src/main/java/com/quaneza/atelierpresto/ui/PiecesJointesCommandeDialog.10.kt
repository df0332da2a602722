/*
 * Builds the content of a dialog for picking order attachments. It shows a titled list of
 * documents and a preview of the selected one, laid out side by side on wide screens and stacked
 * on narrow ones. Both parts share the `choisie` state, and the preview also reads `apercu`.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.model.PieceJointeCommande

/**
 * Wraps the list body in a `FormSection` whose title carries the document count, so three pieces
 * give "Documents · 3".
 */
@Composable
private fun choixPiecesMailDialogListe(
    etat: EtatPieces.Pretes,
    ouvrir: (ByteArray, String, String) -> Unit,
    onAjouter: (PieceJointeCommande) -> Unit,
    ajoutees: List<PieceJointeCommande>,
    choisie: MutableState<PieceJointeCommande?>,
    modifier: Modifier,
) {
    FormSection("Documents · ${etat.pieces.size}", AppIcons.File, primary, primarySoft, modifier) {
        choixPiecesMailDialogCorps(etat, ouvrir, onAjouter, ajoutees, choisie)
    }
}

@Composable
private fun choixPiecesMailDialogVue(
    choisie: MutableState<PieceJointeCommande?>,
    apercu: MutableState<ImageBitmap?>,
    ouvrir: (ByteArray, String, String) -> Unit,
    modifier: Modifier,
) {
    // Reading both states here makes the preview recompose whenever the selection or its image
    // changes.
    val c = choisie.value; val im = apercu.value
    // Relit la pièce choisie au moment du clic.
    val onOuvrir: () -> Unit = remember {
        { choisie.value?.let { p -> choixPiecesMailDialogOuvrir(ouvrir, p) } }
    }
    ApercuPiece(p = c, image = im, modifier = modifier, onOuvrir = onOuvrir)
}

/**
 * This is an extension on `BoxWithConstraintsScope` so that `maxWidth` is available for choosing
 * the layout.
 */
@Composable
private fun BoxWithConstraintsScope.choixPiecesMailDialogContenu(
    etat: EtatPieces.Pretes,
    ouvrir: (ByteArray, String, String) -> Unit,
    onAjouter: (PieceJointeCommande) -> Unit,
    ajoutees: List<PieceJointeCommande>,
    choisie: MutableState<PieceJointeCommande?>,
    apercu: MutableState<ImageBitmap?>,
) {
    // The check is strictly greater, so a width of exactly 820dp still gives the stacked layout.
    val large = maxWidth > 820.dp
    if (large) {
        // Deux colonnes : liste à gauche, aperçu à droite.
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            // The list takes whatever width is left after the 380dp preview and the 16dp gap, so a
            // 1000dp box leaves it 604dp.
            choixPiecesMailDialogListe(etat, ouvrir, onAjouter, ajoutees, choisie, modifier = Modifier.weight(1f))
            choixPiecesMailDialogVue(choisie, apercu, ouvrir, modifier = Modifier.width(380.dp))
        }
    } else {
        // Colonne : liste en haut, aperçu dessous.
        Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
            // In the stacked layout, both parts span the full width.
            choixPiecesMailDialogListe(etat, ouvrir, onAjouter, ajoutees, choisie, modifier = Modifier.fillMaxWidth())
            choixPiecesMailDialogVue(choisie, apercu, ouvrir, modifier = Modifier.fillMaxWidth())
        }
    }
}
