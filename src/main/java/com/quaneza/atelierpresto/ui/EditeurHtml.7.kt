/*
 * Private building blocks for a rich text editor toolbar: a link entry bar that edits a
 * RichTextState, a tooltip wrapper, and a small square style toggle button. BarreLien keeps the
 * URL and display text it is typing as local state, and reads the selection and link status from
 * the shared RichTextState on each recomposition. Its appliquer function picks one editing action
 * and calls onFermer only when an action was taken.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mohamedrejeb.richeditor.model.RichTextState

/**
 * Barre de saisie d'un lien (URL et texte affiché) pour l'éditeur riche.
 */
@Composable
private fun BarreLien(
    etat: RichTextState,
    onFermer: () -> Unit,
) {
    // Both fields start empty each time the bar enters composition, so editing an existing link
    // means retyping its URL.
    var url by remember { mutableStateOf("") }
    var texte by remember { mutableStateOf("") }
    // These are read during composition, so appliquer and the button label always act on the
    // current cursor and link state.
    val selection = etat.selection
    val surLien = etat.isLink

    // The order of the branches matters because the existing-link case is tested first. For
    // example, with the cursor on a link, a blank URL and the text "Docs", removeLink runs and the
    // text is ignored. If no branch matches, nothing is applied and the bar stays open.
    fun appliquer() {
        val cible = url.trim()
        val texteAffiche = texte.trim()
        when {
            // Sur un lien existant sans sélection : met à jour l'URL, ou retire le lien si elle est vide
            surLien && selection.collapsed -> {
                if (cible.isEmpty()) etat.removeLink() else etat.updateLink(cible)
                onFermer()
            }
            // Un texte a été saisi : insère un nouveau lien avec ce texte
            texteAffiche.isNotEmpty() && cible.isNotEmpty() -> {
                // This branch does not require the selection to be empty. The typed text becomes
                // new link text rather than reusing the selected text.
                etat.addLink(text = texteAffiche, url = cible)
                onFermer()
            }
            // Sinon, met la sélection en lien si une URL est donnée
            cible.isNotEmpty() -> {
                // This is reached only when the text field is blank, so the currently selected
                // characters become the link label.
                etat.addLinkToSelection(cible)
                onFermer()
            }
        }
    }

    Card(
        colors =
            CardDefaults.cardColors(
                containerColor = fondWelcome,
            ),
        shape = RoundedCornerShape(12.dp),
        border =
            BorderStroke(
                1.5f.dp,
                primary.copy(alpha = 0.10f),
            ),
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
    ) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "🔗",
                modifier = Modifier.padding(end = 6.dp),
            )
            // The Next action only moves focus to the text field. Only Done on the second field,
            // or the button, runs appliquer.
            OutlinedTextField(
                value = url,
                onValueChange = { url = it },
                label = { Text("URL (https://...)") },
                singleLine = true,
                keyboardOptions =
                    KeyboardOptions(
                        keyboardType = KeyboardType.Uri,
                        imeAction = ImeAction.Next,
                    ),
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(6.dp))
            OutlinedTextField(
                value = texte,
                onValueChange = { texte = it },
                label = { Text("Texte") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions =
                    KeyboardActions(
                        onDone = { appliquer() },
                    ),
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = onFermer) { Text("Annuler") }
            // The enabled rule uses isNotBlank, which matches the trimmed emptiness checks in
            // appliquer. The label switches to "Retirer" in the blank-URL-on-link case, where the
            // first branch removes the link.
            TextButton(
                onClick = { appliquer() },
                enabled = url.isNotBlank() || texte.isNotBlank() || surLien,
            ) { Text(if (url.isBlank() && surLien) "Retirer" else "Appliquer") }
        }
    }
}

/**
 * The opt-in is needed because TooltipBox and its state and position helpers are marked
 * experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun InfoBulle(texte: String, content: @Composable () -> Unit) {
    // Each call site remembers its own tooltip state, so several wrapped buttons show and hide
    // their tooltips independently.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = {
            PlainTooltip {
                Text(text = texte, fontSize = 12.sp)
            }
        },
        state = rememberTooltipState(),
    ) {
        content()
    }
}

/**
 * A fixed 30 dp square that shows its label in the caller's style, with a tinted background and
 * accent color while selectionne is true.
 */
@Composable
private fun BoutonStyle(
    texte: String,
    description: String,
    selectionne: Boolean,
    style: TextStyle,
    onClick: () -> Unit,
) {
    // onClickLabel gives accessibility services the description text as the name of the click
    // action.
    Box(
        modifier = Modifier
            .size(30.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (selectionne) primarySoft else Color.Transparent)
            .clickable(onClickLabel = description, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // merge lets the caller's style supply traits such as weight or slant, while the merged
        // color and 14 sp size always override it.
        Text(
            text = texte,
            style =
                style.merge(
                    TextStyle(color = if (selectionne) primary else textDark, fontSize = 14.sp),
                ),
        )
    }
}
