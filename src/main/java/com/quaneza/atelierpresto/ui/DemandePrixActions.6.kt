/*
 * Builds parts of the quote-request send dialog: a column block holding the Message and Attachment
 * sections, a preview panel for the generated PDF, and a helper that adds an extra attachment. All
 * editable values arrive as MutableState holders owned by the caller, so the sections write their
 * changes straight back into the dialog's state. When remplir is true, the message section takes
 * the leftover column height.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mohamedrejeb.richeditor.model.RichTextState
import com.quaneza.atelierpresto.model.ContactMail
import com.quaneza.atelierpresto.model.PieceJointe

/** Sections « Message » et « Pièce jointe » du dialogue d'envoi d'une demande de prix. */
@Composable
internal fun ColumnScope.sectionsMessageEtPieceJointe(
    remplir: Boolean,
    erreurDestinataires: String?,
    message: RichTextState,
    destinataires: MutableState<List<String>>,
    erreurEnvoi: MutableState<String?>,
    saisieDestinataires: MutableState<String>,
    liste: List<String>,
    suggestions: MutableState<List<ContactMail>>,
    objet: MutableState<String>,
    piece: PieceJointe?,
    ouvrirPdf: (ByteArray, String) -> Unit,
    erreurPdf: MutableState<String?>,
    chargements: MutableState<Int>,
    autresPieces: MutableState<List<PieceJointe>>,
    choixPieces: MutableState<Boolean>
) {
    // Keeps the ColumnScope receiver so weight, which only exists on that scope, can be applied to
    // the message section's modifier.
    val scope = this
    // With remplir false, the section only wraps its content, because the modifier chain ends with
    // a plain Modifier instead of weight.
    FormSection(
        "Message", AppIcons.mail, primary, primarySoft,
        Modifier.fillMaxWidth().then(if (remplir) with(scope) { Modifier.weight(1f) } else Modifier)
    ) {
        // Called on the section's own receiver, so the fields are laid out inside this section.
        envoiFormSectionContent(erreurDestinataires, message, remplir, destinataires, erreurEnvoi, saisieDestinataires, liste, suggestions, objet)
    }
    // The attachment section never takes a weight, so it stays at its content height below the
    // message.
    FormSection("Pièce jointe", AppIcons.file, mint, mintSoft, Modifier.fillMaxWidth()) {
        demandePrixSection(piece, ouvrirPdf, erreurPdf, chargements, autresPieces, choixPieces)
    }
}

/** Aperçu de la première page du PDF généré. */
@Composable
internal fun apercuPieceJointe(piece: PieceJointe?, apercu: MutableState<ImageBitmap?>, erreurPdf: MutableState<String?>) {
    // The box below fills this width, so at 420 dp the 0.707 ratio gives a height of about 594 dp,
    // less any section padding.
    FormSection("Aperçu du PDF", AppIcons.eye, violet, violetSoft, Modifier.width(420.dp)) {
        // Proportions d'une page A4.
        Box(
            Modifier.fillMaxWidth().aspectRatio(0.707f)
                .clip(RoundedCornerShape(10.dp)).background(surfaceSoft)
                .border(1.dp, line, RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center
        ) {
            val image = apercu.value
            // A ready bitmap always wins, even if an attachment or an error was also set.
            if (image != null) {
                Image(image, "Demande de prix", Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            } else if (piece == null && erreurPdf.value == null) {
                Text("Chargement…", color = textMuted, fontSize = 12.sp)
            } else {
                Text("Aperçu indisponible", color = textMuted, fontSize = 12.sp, textAlign = TextAlign.Center)
            }
        }
    }
}

/** Ajoute la pièce seulement si le même fichier n'est pas déjà joint. */
internal fun ajouterPieceSiNouvelle(autresPieces: MutableState<List<PieceJointe>>, p: PieceJointe) {
    // Duplicates are judged by memeFichier, not by list equality. A second copy of the same file
    // leaves the list unchanged.
    if (autresPieces.value.none { memeFichier(it, p) }) {
        // A new list is assigned rather than mutating the old one, so the state holder sees a
        // changed value.
        autresPieces.value = autresPieces.value + p
    }
}

/** Même fichier : même nom, sans tenir compte de la casse, et mêmes octets. */
internal fun memeFichier(a: PieceJointe, b: PieceJointe): Boolean =
    a.nom.equals(b.nom, ignoreCase = true) && a.contenu.contentEquals(b.contenu)
