/*
 * Provides Compose table cells: a text cell that shows either plain Text or an editable
 * BasicTextField, a numeric cell built on it, and a right-aligned header cell for numeric columns.
 * CelluleNombre does no drawing of its own and hands everything to CelluleTexte, so style changes
 * there affect both. In the editable path, the MutableInteractionSource links the field's focus to
 * its border colour.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Cellule de texte, éditable ou en lecture seule. */
@Composable
fun CelluleTexte(
    valeur: String,
    onChange: (String) -> Unit,
    modifiable: Boolean,
    modifier: Modifier,
    gras: Boolean = false,
    alignement: TextAlign = TextAlign.Start,
    clavier: KeyboardOptions = KeyboardOptions.Default,
    suffixe: String? = null,
    interaction: MutableInteractionSource = remember { MutableInteractionSource() },
    multiligne: Boolean = false,
) {
    // One style serves both paths, so read-only and editable cells keep the same font, weight and
    // alignment.
    val textStyle = TextStyle(
        color = textDark,
        fontSize = 13.sp,
        fontWeight = if (gras) FontWeight.SemiBold else FontWeight.Normal,
        textAlign = alignement,
    )
    // The suffix is shown only here, joined with a space ("12" and "kg" give "12 kg"). The
    // editable path drops it, and only this path adds the 8 dp vertical padding.
    if (!modifiable) {
        Text(
            text = valeur + (suffixe?.let { " $it" } ?: ""),
            style = textStyle,
            maxLines = if (multiligne) Int.MAX_VALUE else 1,
            modifier = modifier.padding(vertical = 8.dp),
        )
        return
    }
    // The same interaction source is passed to BasicTextField, so focusing the field switches the
    // border to primary, and animateColorAsState fades it back to transparent when focus leaves.
    val focused by interaction.collectIsFocusedAsState()
    val borderColor by animateColorAsState(if (focused) primary else Color.Transparent)
    BasicTextField(
        value = valeur,
        onValueChange = onChange,
        textStyle = textStyle,
        keyboardOptions = clavier,
        singleLine = !multiligne,
        interactionSource = interaction,
        cursorBrush = SolidColor(primary),
        modifier = modifier,
        decorationBox = { inner ->
            celluleTexteField(focused = focused, bord = borderColor, innerTextField = inner)
        },
    )
}

/** Cadre arrondi de la cellule éditable : fond selon le focus, bord animé. */
@Composable
private fun celluleTexteField(focused: Boolean, bord: Color, innerTextField: @Composable () -> Unit) {
    val forme = RoundedCornerShape(8.dp)
    Box(
        Modifier.fillMaxWidth().clip(forme).background(if (focused) surfaceCard else surfaceLight)
            .border(1.5.dp, bord, forme).padding(horizontal = 8.dp, vertical = 8.dp),
    ) { innerTextField() }
}

/** Cellule numérique avec saisie décimale. Mémorise le texte saisi pour ne
 *  pas le reformater pendant la saisie. */
@Composable
fun CelluleNombre(
    cle: String,
    valeur: Double,
    decimales: Int,
    onChange: (Double) -> Unit,
    modifiable: Boolean,
    modifier: Modifier,
    suffixe: String? = null,
) {
    if (!modifiable) {
        CelluleTexte(
            valeur = formatNumber(valeur, decimales),
            onChange = {},
            modifiable = false,
            modifier = modifier,
            alignement = TextAlign.End,
            suffixe = suffixe,
        )
        return
    }
    // Texte brut pendant la saisie, réinitialisé quand la clé change.
    var texte by remember(cle) {
        // A zero value starts as an empty field rather than a number the user must delete. Spaces
        // are removed from formatNumber's output so the text parses again later: "1 234,5" becomes
        // "1234,5".
        mutableStateOf(if (valeur == 0.0) "" else formatNumber(valeur, decimales).replace(" ", ""))
    }
    // Every keystroke is kept in texte, but onChange fires only when the text parses after a comma
    // becomes a dot. "3,5" reports 3.5, while "" or "abc" report nothing, so the caller keeps its
    // last value.
    CelluleTexte(
        valeur = texte,
        onChange = { saisie ->
            texte = saisie
            saisie.replace(",", ".").toDoubleOrNull()?.let(onChange)
        },
        modifiable = true,
        modifier = modifier,
        alignement = TextAlign.End,
        clavier = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
}

/** Cellule d'en-tête numérique. */
@Composable
fun RowScope.EnTeteNum(texte: String, poids: Float) {
    // The label is upper-cased and right-aligned to line up with the numeric cells below it, and
    // poids sets its share of the row width.
    Text(
        texte.uppercase(),
        color = textMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.End,
        maxLines = 1,
        modifier = Modifier.weight(poids),
    )
}
