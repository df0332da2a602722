/*
 * Renders, inside a parent column, the quote-request PDF row, then one row per extra attachment,
 * then a button to pick more. All state lives in MutableState holders owned by the caller. The
 * section reads the PDF and its error, increments chargements on retry, removes attachments from
 * the shared list and raises choixPieces. Previews hand the raw bytes and file name to the
 * caller's ouvrirPdf callback.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.PieceJointe

/** Ligne du PDF de la demande de prix, puis les autres pièces jointes et le bouton pour en choisir. */
@Composable
internal fun ColumnScope.demandePrixSection(
    pdfDemande: PieceJointe?,
    ouvrirPdf: (ByteArray, String) -> Unit,
    erreurPdf: MutableState<String?>,
    chargements: MutableState<Int>,
    autresPieces: MutableState<List<PieceJointe>>,
    choixPieces: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(surfaceLight)
            .border(1.dp, line, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconTile(icon = AppIcons.file, iconTint = primary, bg = primarySoft, size = 30.dp)
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text column the remaining width, so the trailing buttons keep their
        // size and long names are cut off instead.
        Column(modifier = Modifier.weight(1f)) {
            val nomDoc = pdfDemande?.nom ?: "Demande de prix"
            Text(nomDoc, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = textDark)
            // The first matching case wins. A loaded PDF takes priority even if an error is still
            // set, then the error text. With no PDF and no error, generation is shown as in
            // progress.
            val sous = when {
                pdfDemande != null -> "PDF mypresto.fr · ${taille(pdfDemande.contenu.size)} · sans prix"
                erreurPdf.value != null -> erreurPdf.value ?: ""
                else -> "Génération du PDF sur mypresto.fr…"
            }
            // Red follows the error alone, so a loaded PDF with a leftover error shows its size
            // line in red.
            Text(sous, fontSize = 11.sp, color = if (erreurPdf.value != null) danger else textSecondary,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        if (pdfDemande != null) {
            RoundIconButton(AppIcons.eye, { ouvrirPdf(pdfDemande.contenu, pdfDemande.nom) }, "Aperçu", size = 32.dp)
        }
        // This check is independent of the PDF check, so both buttons can appear together.
        if (erreurPdf.value != null) {
            // Relance la génération du PDF
            SoftButton("Réessayer", onClick = { chargements.value += 1 }, icon = AppIcons.reset, contentHeight = 32.dp)
        }
    }
    // Une ligne par pièce jointe en plus du PDF de la demande
    autresPieces.value.forEach { p ->
        LignePiece(p.nom, taille(p.contenu.size), textSecondary) {
            RoundIconButton(AppIcons.eye, { ouvrirPdf(p.contenu, p.nom) }, "Aperçu", size = 26.dp)
            // minus drops the first element equal to p and assigns a new list. Replacing the list
            // value is what makes the rows recompose.
            RoundIconButton(AppIcons.trash,
                { autresPieces.value = autresPieces.value - p }, "Retirer", size = 26.dp)
        }
    }
    // This only sets the flag. Whoever observes choixPieces shows the picker.
    SoftButton("Pièces de la demande", onClick = { choixPieces.value = true },
        icon = AppIcons.file, contentHeight = 36.dp)
}

/** Ligne d'une pièce jointe : tuile, nom, détail dans [couleurDetail], puis les actions. */
@Composable
internal fun LignePiece(nom: String, detail: String, couleurDetail: Color, actions: @Composable RowScope.() -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(surfaceCard)
            .border(1.dp, line, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        IconTile(icon = AppIcons.file, iconTint = textSecondary, bg = surfaceSoft, size = 26.dp)
        Column(modifier = Modifier.weight(1f).padding(start = 4.dp)) {
            Text(nom, fontSize = 13.sp, color = textDark, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(detail, fontSize = 11.sp, color = couleurDetail)
        }
        actions()
    }
}
