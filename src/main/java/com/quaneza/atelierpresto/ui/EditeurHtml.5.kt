/*
 * Builds pieces of a rich-text editor's toolbar and link dialog: a thin vertical divider, a focus
 * helper, and a routine that writes a link into a RichTextState. The focus helper wraps
 * requestFocus in runCatching, so any exception it throws is swallowed. The link routine reads the
 * dialog's URL and label states, restores the selection it was given, picks one of three link
 * operations, then closes the dialog.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mohamedrejeb.richeditor.model.RichTextState

/** Trait vertical séparant deux groupes de boutons. */
@Composable
internal fun Separateur() {
    Box(
        Modifier
            .padding(horizontal = 4.dp)
            .width(1.dp)
            .height(18.dp)
            .background(line)
    )
}

/** Redonne le focus à l'éditeur, sans planter si le demandeur n'est pas encore attaché. */
private fun refocus(focus: FocusRequester) = runCatching { focus.requestFocus() }

/**
 * Applique le lien saisi : met à jour le lien existant, lie la sélection,
 * ou insère un nouveau lien (libellé saisi, sinon l'adresse elle-même).
 */
private fun appliquer(
    etat: RichTextState,
    selection: TextRange,
    surLien: Boolean,
    onFermer: () -> Unit,
    url: MutableState<String>,
    texte: MutableState<String>
) {
    val cible = normaliserUrl(url.value)
    // A URL that normalises to empty returns early, so the dialog stays open and the editor is
    // left untouched.
    if (cible.isEmpty()) return
    // Restores the captured range first, because the link calls below act on the editor's current
    // selection.
    etat.selection = selection
    if (surLien) {
        etat.updateLink(cible)
    } else if (!selection.collapsed) {
        etat.addLinkToSelection(cible)
    } else {
        // A bare caret inserts new text, and a blank label falls back to the trimmed raw URL:
        // label "" with " a.fr " gives the text "a.fr".
        etat.addLink(texte.value.ifBlank { url.value.trim() }, cible)
    }
    onFermer()
}
