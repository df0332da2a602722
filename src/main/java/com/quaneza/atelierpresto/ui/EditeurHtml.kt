/*
 * Renders a labelled rich-text editor bound to a caller-owned RichTextState, built as a header row
 * above a bordered box that holds a wrapping toolbar, a collapsible link panel and the editing
 * area. One MutableInteractionSource, passed to the editor, reports focus, and that focus drives
 * the label colour, background, border width and animated border colour. The enlarged-mode and
 * link-panel flags are local state that changes only through callbacks given to BarreFormat and
 * BarreLien, or through the Ctrl+K shortcut. Key presses are checked in a preview handler before
 * the text field receives them.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mohamedrejeb.richeditor.model.RichTextState
import com.mohamedrejeb.richeditor.ui.BasicRichTextEditor

/** Couleurs de texte proposées dans la barre d'outils. */
private val COULEURS_TEXTE = listOf(
    Color(0xFF1F2937) to "Noir",
    Color(0xFFD92D20) to "Rouge",
    Color(0xFF1D4ED8) to "Bleu",
    Color(0xFF15803D) to "Vert",
)

/**
 * Éditeur de texte riche (gras/italique/souligné/liens).
 */
@Composable
fun EditeurHtml(
    label: String,
    etat: RichTextState,
    modifier: Modifier = Modifier,
    lignesMin: Int = 8,
    lignesAgrandi: Int = 24,
    menus: List<MenuEditeur> = emptyList(),
    remplir: Boolean = false,
) {
    // The same source goes to BasicRichTextEditor below, so focused tracks only the editing area
    // and not clicks on the toolbar.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // Animates between the two border tones each time focused flips.
    val bord by animateColorAsState(if (focused) Primary else Line)
    val focus = remember { FocusRequester() }
    // Read again on every recomposition and handed to the toolbar, so its controls can reflect the
    // styling at the cursor or selection.
    val style = etat.currentSpanStyle
    // Both flags survive recomposition but reset when EditeurHtml leaves composition; agrandi is
    // set only through onAgrandi.
    var agrandi by remember { mutableStateOf(false) }
    var lienOuvert by remember { mutableStateOf(false) }

    Column(modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                label,
                Modifier.weight(1f),
                color = if (focused) Primary else TextSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // A static hint that must match the keys handled in onPreviewKeyEvent below.
            Text("Ctrl/\u2318 + B \u00b7 I \u00b7 U \u00b7 K", color = TextMuted, fontSize = 11.sp)
        }
        Spacer(Modifier.height(6.dp))
        // With remplir, this box takes weight(1f), which needs a parent Column with bounded
        // height; the editor inside also takes weight(1f), so it absorbs whatever height the
        // toolbar and link panel leave.
        Column(
            Modifier
                .fillMaxWidth()
                .then(if (remplir) Modifier.weight(1f) else Modifier)
                .clip(RoundedCornerShape(12.dp))
                .background(if (focused) SurfaceCard else SurfaceLight)
                .border(if (focused) 2.dp else 1.dp, bord, RoundedCornerShape(12.dp))
        ) {
            // Items wrap onto extra rows when the width is too narrow for one line.
            FlowRow(
                Modifier
                    .fillMaxWidth()
                    .background(SurfaceSoft)
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                itemVerticalAlignment = Alignment.CenterVertically,
            ) {
                // The shared FocusRequester lets toolbar actions return focus to the text field.
                BarreFormat(
                    etat = etat,
                    style = style,
                    menus = menus,
                    remplir = remplir,
                    lienOuvert = lienOuvert,
                    onLienOuvertChange = { lienOuvert = it },
                    focus = focus,
                    agrandi = agrandi,
                    onAgrandiChange = { agrandi = it },
                )
            }
            // Stays visible while lienOuvert is true; the panel clears the flag through onFermer.
            AnimatedVisibility(
                lienOuvert,
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically(),
            ) {
                BarreLien(
                    etat = etat,
                    onFermer = { lienOuvert = false },
                )
            }
            // minLines switches to lignesAgrandi only when agrandi is true and remplir is false,
            // so the defaults give 8 lines normally and 24 when enlarged; in fill mode the weight
            // sets the height instead.
            BasicRichTextEditor(
                state = etat,
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (remplir) Modifier.weight(1f) else Modifier)
                    .focusRequester(focus)
                    // Raccourcis clavier : gras, italique, souligné, lien, annuler/rétablir
                    .onPreviewKeyEvent { e ->
                        if (e.type == KeyEventType.KeyDown && (e.isCtrlPressed || e.isMetaPressed)) {
                            // Any other Ctrl or Cmd combination, such as copy or paste, returns
                            // false from the else branch so the text field still handles it.
                            when (e.key) {
                                // Bold, italic and underline each toggle on the current selection
                                // or at the cursor.
                                Key.B -> etat.toggleSpanStyle(SpanStyle(fontWeight = FontWeight.Bold))
                                Key.I -> etat.toggleSpanStyle(SpanStyle(fontStyle = FontStyle.Italic))
                                Key.U -> etat.toggleSpanStyle(SpanStyle(textDecoration = TextDecoration.Underline))
                                // Opens the same link panel as the toolbar's link button.
                                Key.K -> lienOuvert = true
                                // Shift picks redo, so Ctrl+Shift+Z redoes and Ctrl+Z undoes;
                                // Ctrl+Y below is a second redo binding.
                                Key.Z -> if (e.isShiftPressed) etat.history.redo() else etat.history.undo()
                                Key.Y -> etat.history.redo()
                                else -> return@onPreviewKeyEvent false
                            }
                            // Returning true consumes the event, so the text field never sees a
                            // handled shortcut.
                            true
                        } else {
                            // Key-up events and unmodified keys pass through, so ordinary typing
                            // reaches the editor.
                            false
                        }
                    }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                textStyle = TextStyle(color = TextDark, fontSize = 14.sp, lineHeight = 21.sp),
                minLines = if (agrandi && !remplir) lignesAgrandi else lignesMin,
                interactionSource = interaction,
                cursorBrush = SolidColor(Primary),
            )
        }
    }
}
