/*
 * Shows a link bar that captures the editor's selection and link state once, when it first
 * appears, and then collects a URL, plus display text when there is only a caret and no link.
 * Applying or removing first puts that captured selection back into the editor. The link call then
 * acts on the range seen at opening, whatever the selection became while the fields had focus.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.mohamedrejeb.richeditor.model.RichTextState

/**
 * Link toolbar: edits the link under the selection and offers the fields and
 * buttons to insert, modify or remove it.
 */
@Composable
internal fun BarreLien(etat: RichTextState, onFermer: () -> Unit) {
    // Remembered without keys, so these values are captured once and later selection changes in
    // the editor are ignored while the bar stays shown.
    val selection = remember { etat.selection }
    val surLien = remember { etat.isLink }
    val texteSelectionne = remember {
        // The end is clamped to the text length: with text of length 10 and a selection of 4..12,
        // the substring is taken from 4 to 10.
        if (selection.collapsed) "" else etat.annotatedString.text.substring(
            selection.min,
            selection.max.coerceAtMost(etat.annotatedString.text.length),
        )
    }
    var url by remember {
        mutableStateOf(if (surLien) etat.selectedLinkUrl.orEmpty() else "")
    }
    var texte by remember {
        mutableStateOf(if (surLien) etat.selectedLinkText.orEmpty() else texteSelectionne)
    }
    val focusUrl = remember { FocusRequester() }
    // Any exception from requestFocus is swallowed, so the bar still opens, just without focus on
    // the URL field.
    LaunchedEffect(Unit) { runCatching { focusUrl.requestFocus() } }

    // Restores the remembered selection, then inserts or updates the link and closes the bar.
    fun appliquer() {
        val adresse = normaliserUrl(url)
        // A blank or whitespace-only address does nothing and leaves the bar open.
        if (adresse.isEmpty()) return
        etat.selection = selection
        // The order matters: an existing link is updated first, a caret inserts new text, and any
        // other range is turned into a link.
        when {
            surLien -> etat.updateLink(url = adresse)
            selection.collapsed -> etat.addLink(text = texte.ifBlank { adresse }, url = adresse)
            else -> etat.addLinkToSelection(url = adresse)
        }
        onFermer()
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(primarySoft.copy(alpha = 0.5f))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // The display-text field is shown only when inserting at a caret, because otherwise the
        // link keeps the selected or existing text.
        if (!surLien && selection.collapsed) {
            FormField(
                label = "Texte affiché",
                value = texte,
                onValueChange = { texte = it },
                modifier = Modifier.weight(1f),
                hint = "Ex. : notre catalogue",
            )
        }
        FormField(
            label = "Adresse du lien",
            value = url,
            onValueChange = { url = it },
            modifier = Modifier
                .weight(1.4f)
                .focusRequester(focusUrl),
            hint = "https://… ou adresse@mail.fr",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(
                onDone = { appliquer() }
            ),
        )
        if (surLien) {
            SoftButton(
                label = "Retirer",
                onClick = {
                    etat.selection = selection
                    etat.removeLink()
                    onFermer()
                },
                contentColor = danger,
                containerColor = dangerSoft,
                height = 42.dp,
            )
        }
        SoftButton(
            label = "Annuler",
            onClick = onFermer,
            contentColor = textSecondary,
            containerColor = surfaceCard,
            height = 42.dp,
        )
        SoftButton(
            label = if (surLien) "Modifier" else "Insérer",
            onClick = ::appliquer,
            leadingIcon = AppIcons.check,
            height = 42.dp,
        )
    }
}
