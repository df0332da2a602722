/*
 * Shows a timed launch screen where a card fades and grows in, holds, fades out, then calls the
 * caller's onTermine callback. One Animatable drives the card's opacity and scale. An infinite
 * transition runs three independent loops: the logo pulse, the sliding light segment and the
 * loading dots. The coroutine started on first composition owns the timeline, so the callback
 * fires only after the fade-out has finished.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.localDateTimeFr
import kotlinx.coroutines.delay

private const val DUREE_SPLASH_MS = 2200L

@Composable
fun SplashScreen(onTermine: () -> Unit) {
    // Apparition + disparition globales : petite mise à l'échelle en fondu
    val apparition = remember { Animatable(0f) }
    // Keyed on Unit, so the sequence runs once per entry into composition. If the screen leaves
    // composition early, the coroutine is cancelled and onTermine is never called.
    LaunchedEffect(Unit) {
        // Timeline: 600 ms in, 1300 ms hold and 300 ms out, so onTermine runs about 2.2 s after
        // the screen appears.
        apparition.animateTo(1f, tween(600, easing = FastOutSlowInEasing))
        delay(1300)
        apparition.animateTo(0f, tween(300))
        onTermine()
    }
    // Pulsation de la pastille logo
    val infini = rememberInfiniteTransition(label = "splash")
    // Scale goes from 1 to 1.06 in 900 ms, then reverses, so one full breath lasts 1.8 s.
    val respirer by infini.animateFloat(
        1f, 1.06f,
        infiniteRepeatable(tween(900, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "pulsation",
    )
    // Défilement du segment lumineux (1.1s)
    val defile by infini.animateFloat(
        -0.4f, 1f,
        infiniteRepeatable(tween(1100, easing = LinearEasing)),
        label = "balayage",
    )
    // Points animés du libellé de chargement (0 → 3 points)
    val points by infini.animateFloat(
        0f, 4f,
        infiniteRepeatable(tween(1200, easing = LinearEasing)),
        label = "points",
    )
    // Keeps the last four characters of the first value returned by localDateTimeFr(). It is
    // remembered, so the call happens once rather than on every recomposition driven by the
    // infinite animations.
    val annee = remember { localDateTimeFr().first.takeLast(4) }

    // Full-screen vertical gradient that centres the card.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(ink, Color(0xFF0F2556)))),
        contentAlignment = Alignment.Center,
    ) {
        // The card is padded 24 dp from the screen and capped at 440 dp wide, so it fills narrow
        // screens and stays compact on wide ones.
        Box(
            modifier = Modifier
                .padding(24.dp)
                .widthIn(max = 440.dp)
                .fillMaxWidth()
                .graphicsLayer {
                    // These values are read inside the layer block, so each animation frame
                    // updates only the drawing layer. Because graphicsLayer comes before clip and
                    // background, the whole card fades and scales together.
                    alpha = apparition.value
                    // Scale maps 0 to 0.92 and 1 to 1.0; for example, apparition at 0.5 gives
                    // 0.96. The fade-out therefore also shrinks the card back.
                    scaleX = 0.92f + 0.08f * apparition.value
                    scaleY = 0.92f + 0.08f * apparition.value
                }
                .clip(RoundedCornerShape(28.dp))
                .background(Brush.linearGradient(listOf(inkSoft, Color(0xFF1B2F63))))
                .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(28.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 32.dp, top = 44.dp, end = 32.dp, bottom = 52.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Pastille logo en dégradé
                Box(
                    modifier = Modifier
                        .size(84.dp)
                        .scale(respirer)
                        .clip(RoundedCornerShape(26.dp))
                        .background(accentGradient),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("P", color = Color.White, fontSize = 42.sp, fontWeight = FontWeight.Black)
                }
                Spacer(Modifier.height(20.dp))
                Text("Vulcain Atelier", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
                Text(
                    "Société Exemple · Certificats CCPU",
                    color = Color.White.copy(alpha = 0.55f),
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(34.dp))
                // Segment lumineux défilant sur une piste translucide
                BoxWithConstraints(
                    modifier = Modifier
                        .fillMaxWidth(0.75f)
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(Color.White.copy(alpha = 0.1f)),
                ) {
                    // The segment is 40% of the track width, and its offset runs from -0.4 to 1
                    // times the width. At -0.4 it sits just off the left edge, and at 1 it starts
                    // at the right edge, so every sweep enters and leaves fully hidden by the
                    // track's clip.
                    val largeurSegment = maxWidth * 0.4f
                    Box(
                        modifier = Modifier
                            .offset(x = maxWidth * defile)
                            .width(largeurSegment)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(3.dp))
                            .background(brandGradient),
                    )
                }
                Spacer(Modifier.height(12.dp))
                // points runs from 0 to 4, and toInt gives 0 to 3 dots. Only the end value would
                // give 4, which the cap removes. The fixed 90 dp width keeps the label from
                // resizing as dots appear.
                Text(
                    "Chargement" + ".".repeat(points.toInt().coerceAtMost(3)),
                    color = Color.White.copy(alpha = 0.6f),
                    fontSize = 12.sp,
                    modifier = Modifier.width(90.dp),
                )
            }
            // This Text is a direct child of the card Box rather than the Column, so it is pinned
            // to the card's bottom-right corner. The Column's 52 dp bottom padding leaves room for
            // it.
            Text(
                "© $annee Société Exemple",
                color = Color.White.copy(alpha = 0.45f),
                fontSize = 11.sp,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 18.dp, bottom = 14.dp),
            )
        }
    }
}
