/*
 * Builds the toolbar pieces of an HTML editor: a helper that completes typed links, a colour
 * check, and two toggle buttons (a text label and an icon) that share the same tooltip wrapper
 * shown above them. The buttons keep no state of their own. The caller supplies the selected flag
 * and handles clicks, so toggling only shows once the caller passes a new value on the next
 * recomposition.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle

// Complète une adresse saisie : un schéma présent est conservé, une adresse
// e-mail devient un lien mailto:, le reste est préfixé par https://.
internal fun normaliserUrl(saisie: String): String {
    val u = saisie.trim()
    return when {
        u.isEmpty() -> ""
        // Any token that starts with a letter and ends in a colon counts as a scheme, so "tel:123"
        // passes through unchanged.
        Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:").containsMatchIn(u) -> u
        Regex("^[^@\\s/]+@[^@\\s/]+\\.[^@\\s/]+$").matches(u) -> "mailto:$u"
        else -> "https://$u"
    }
}

/**
 * True for every concrete colour, transparent included; only the Unspecified sentinel returns
 * false.
 */
internal fun Color.isSpecifiedCouleur(): Boolean {
    return this != Color.Unspecified
}

// Boutons de barre : icône ou texte, avec une info-bulle au survol (et à
// l'appui long).

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun InfoBulle(
    texte: String,
    content: @Composable () -> Unit,
) {
    TooltipBox(
        positionProvider =
            TooltipDefaults.rememberTooltipPositionProvider(
                TooltipAnchorPosition.Above,
            ),
        tooltip = { PlainTooltip { Text(texte) } },
        state = rememberTooltipState(),
        content = content,
    )
}

@Composable
internal fun BoutonStyle(
    texte: String,
    description: String,
    selectionne: Boolean,
    style: TextStyle,
    onClick: () -> Unit,
) = InfoBulle(description) {
    // onCheckedChange ignores the new checked value and just calls onClick, so the caller decides
    // the next selected state.
    IconToggleButton(
        checked = selectionne,
        onCheckedChange = { onClick() },
        modifier = Modifier.focusProperties { canFocus = false }.semantics { contentDescription = description },
    ) {
        Text(texte, style = style)
    }
}

@Composable
internal fun BoutonIcone(
    icone: ImageVector,
    description: String,
    selectionne: Boolean,
    actif: Boolean = true,
    onClick: () -> Unit,
) = InfoBulle(description) {
    IconToggleButton(
        checked = selectionne,
        onCheckedChange = { onClick() },
        modifier = Modifier.focusProperties { canFocus = false },
        enabled = actif,
    ) {
        // The icon carries the description, and actif set to false disables the button and blocks
        // clicks.
        Icon(icone, contentDescription = description)
    }
}
