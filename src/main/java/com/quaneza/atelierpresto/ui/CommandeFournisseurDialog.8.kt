/*
 * Provides a labelled multi-line text input built on BasicTextField with a hand-drawn rounded
 * border. One MutableInteractionSource is shared between the field and the focus collector, so the
 * label colour, border colour and border width all follow the same focus state. The caller owns
 * the text and receives every edit through onChange.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ZoneTexte(
    label: String,
    valeur: String,
    onChange: (String) -> Unit,
    readOnly: Boolean,
    lignesMin: Int = 2,
    lignesMax: Int = Int.MAX_VALUE,
    action: (@Composable () -> Unit)? = null,
) {
    // Le libelle et le bord du champ suivent l'etat de focus.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // The border colour animates between Line and Primary when focus changes, while the border
    // width further down switches at once.
    val bordCouleur by animateColorAsState(
        if (focused) Primary else Line
    )
    Column(
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = label,
                color = if (focused) Primary else TextSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f)
            )
            // When action is null, nothing follows the label.
            action?.invoke()
        }
        Spacer(Modifier.height(6.dp))
        BasicTextField(
            value = valeur,
            onValueChange = onChange,
            readOnly = readOnly,
            interactionSource = interaction,
            minLines = lignesMin,
            maxLines = lignesMax,
            textStyle = TextStyle(
                color = TextDark,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            ),
            cursorBrush = SolidColor(Primary),
            modifier = Modifier.fillMaxWidth(),
            decorationBox = { inner ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(if (focused) 1.5.dp else 1.dp, bordCouleur, RoundedCornerShape(10.dp))
                        .padding(horizontal = 12.dp, vertical = 10.dp)
                ) {
                    // inner() draws the editable text inside the padded, bordered box; without it
                    // only the border would show.
                    inner()
                }
            }
        )
    }
}
