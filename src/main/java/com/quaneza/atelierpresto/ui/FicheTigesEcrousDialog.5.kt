/*
 * Compose pieces for entering a repère. RepereSegment shows the current text as three tiles that
 * animate whenever the text changes. DuplicateWarning is a separate inline message in the danger
 * color. The two share no state, so the caller decides when to show the warning and passes in the
 * text, caption and colors.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Animated row of letter tiles for the "repere" value, with a caption underneath.
@Composable
fun RepereSegment(text: String, caption: String, color: Color, soft: Color) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The target is the whole string, so every edit animates. The new row slides up from below
        // and fades in over 170 ms, while the old row slides out upward and fades out over 110 ms.
        AnimatedContent(
            targetState = text,
            transitionSpec = {
                (slideInVertically { height -> height } + fadeIn(tween(170)))
                    .togetherWith(slideOutVertically { height -> -height } + fadeOut(tween(110)))
            }
        ) { letters ->
            val chars = letters.padEnd(3, '\u2022').take(3)
            // Tiles come from the text padded with bullets and cut to three characters. For
            // example, "AB" gives A, B, •; "ABCD" gives A, B, C; and an empty string gives three
            // bullets. Characters past the third are never shown.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A bullet marks an empty slot and gets the soft fill, a border in color at 24%
                // alpha and its glyph drawn in color. A filled slot gets a solid color fill with
                // white text. A bullet typed into the text itself is styled the same as padding.
                chars.forEachIndexed { index, char ->
                    Box(
                        modifier = Modifier
                            .size(38.dp)
                            .clip(RoundedCornerShape(11.dp))
                            .background(if (char == '\u2022') soft else color)
                            .border(
                                1.dp,
                                if (char == '\u2022') color.copy(alpha = 0.24f) else color,
                                RoundedCornerShape(11.dp)
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = char.toString(),
                            color = if (char == '\u2022') color else Color.White,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                    }
                }
            }
        }
        // The caption sits 4 dp below the tiles, outside AnimatedContent, so it stays still while
        // the tiles animate.
        Spacer(Modifier.height(4.dp))
        Text(caption, color = textMuted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun DuplicateWarning() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The content description is null, so accessibility services read only the message text
        // beside the icon.
        Icon(AppIcons.alert, null, Modifier.size(14.dp), tint = danger)
        Spacer(Modifier.width(6.dp))
        Text("Ce rep\u00e8re existe d\u00e9j\u00e0.", color = danger, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}
