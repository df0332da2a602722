/*
 * Supplies an enter/exit animation spec for a changing value and a composable that draws a string
 * as a tinted, rounded badge. The transition takes an AnimatedContent scope and returns a
 * ContentTransform, while the badge takes its fill colour, accent colour and text.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The new value slides in from above while the old one slides out downwards, both fading.
private fun repereSegmentTransition(
    scope: AnimatedContentTransitionScope<*>
): ContentTransform =
    (slideInVertically { -it } + fadeIn()) togetherWith
        (slideOutVertically { it } + fadeOut())

/**
 * The accent colour serves twice: as the text colour, and at 35% alpha as the outline. The soft
 * colour fills the badge behind them.
 */
@Composable
private fun repereSegmentContent(
    soft: Color,
    color: Color,
    t: String,
) {
    // Modifier order matters here. The clip comes before the background so the fill stays inside
    // the rounded corners, and the border reuses the same 10dp shape so the outline follows the
    // clip. Padding comes last, so the text sits inside the border.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(soft)
            .border(1.dp, color.copy(alpha = 0.35f), RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        // The text size and weight are fixed, so only the text and colour change between uses.
        Text(
            text = t,
            color = color,
            fontSize = 18.sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}
