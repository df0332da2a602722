/*
 * Lays out the workshop settings screen and handles input for the code field of the Gmail
 * messaging card. The content function picks side margins from the available width, then stacks a
 * header, a settings card and the messaging card in one scrolling column. The caller owns the
 * three MutableState values, so changes made inside the settings card show up in its state. The
 * two helpers act on the code and error state.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Margins switch only when maxWidth is strictly above 820 dp: a 900 dp screen gets 32 dp on each
 * side, while exactly 820 dp gets 16 dp.
 */
@Composable
internal fun BoxWithConstraintsScope.parametresScreenContent(
    newDimension: MutableState<String>,
    error: MutableState<String?>,
    confirmReset: MutableState<Boolean>,
) {
    // Wider side margins on large screens.
    val hPad = if (maxWidth > 820.dp) 32.dp else 16.dp
    // The scroll modifier comes before padding, so the padding sits inside the scrolled content
    // and moves with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(
                start = hPad,
                top = 24.dp,
                end = hPad,
                bottom = 20.dp,
            ),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // The trailing slot holds a chip that fills the whole slot.
        ScreenHeader(
            title = "Paramètres",
            subtitle = "Réglages de l'atelier · enregistrés sur cet appareil",
            icon = AppIcons.settings,
            trailing = { VulcainChip(Modifier) },
        )

        // The settings card and the messaging card below use the same width modifiers.
        PrestoCard(Modifier.fillMaxWidth().widthIn(max = 900.dp), contentPadding = PaddingValues(18.dp)) {
            // The same state objects are passed down, so writes in the card reach the caller.
            DimensionsListPanel(newDimension, error, confirmReset)
        }
        CarteMessagerieGmail(Modifier.fillMaxWidth().widthIn(max = 900.dp))
    }
}

// Keyboard "done" action of the code field: same as the unlock button.
internal fun carteMessagerieGmailDone(
    code: MutableState<String>,
    deverrouille: MutableState<Boolean>,
    erreurCode: MutableState<String?>,
    keyboardActions: KeyboardActionScope,
) {
    deverrouiller(code, deverrouille, erreurCode)
}

// Keeps only digits (at most 8) and clears the previous error.
internal fun carteMessagerieGmailCodeChange(
    code: MutableState<String>,
    erreurCode: MutableState<String?>,
    value: String,
) {
    // Filtering runs before truncation, so the eight-character cap counts digits only:
    // "a1b2-3456789" becomes "123456789", then "12345678".
    code.value = value.filter { it.isDigit() }.take(8); erreurCode.value = null
}

/** Pastille de la marque, à droite de l'en-tête. */
@Composable
private fun VulcainChip(modifier: Modifier) {
    Pill("Vulcain Atelier", primary, primarySoft, modifier, bold = true)
}
