/*
 * Draws the shared modal frame: a window-wide dialog with a header (gradient icon tile, title and
 * subtitle, optional extra actions, close button), an optional animated alert banner, a body, and
 * a row of footer buttons. The screen scale is captured before the Dialog opens and is reapplied
 * inside it. The whole card appears once with a fade and a springy zoom. A loading wheel is drawn
 * over the whole card. The caller supplies the content and footer lambdas and owns the dismiss
 * callback, which both outside dismissal and the close button trigger.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.spring
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** Coque commune des modales : header icone+titre+sous-titre, bandeau d'alerte optionnel,
 *  contenu scrollable et pied de boutons. */
@Composable
fun DialogShell(
    title: String,
    subtitle: String,
    icon: ImageVector,
    onDismiss: () -> Unit,
    maxWidth: Dp = 1040.dp,
    /** Hauteur max de la modale (utiliser fillHeight pour remplir la hauteur). */
    maxHeight: Dp = 860.dp,
    /** Remplit toute la hauteur disponible. */
    fillHeight: Boolean = false,
    /** Contenu a droite du header, avant le bouton fermer. */
    headerExtra: @Composable RowScope.() -> Unit = {},
    alertVisible: Boolean = false,
    alertText: String = "",
    footer: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit
) {
    // The pair is read in the caller's composition, outside the Dialog window, and passed
    // unchanged to AvecEchelleEcran so the modal content uses that same scale.
    val (enveloppeUi, forcerDensite) = echelleEcranCourante()
    // Turning off the platform default width lets the Surface below size itself through maxWidth
    // instead of the system dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
      AvecEchelleEcran(enveloppeUi, forcerDensite) {
        // Apparition animée : fondu + mise à l'échelle avec ressort.
        val appear = remember { MutableTransitionState(false).apply { targetState = true } }
        // The state starts at false and targets true. Because it is remembered, the enter
        // animation plays only on the first composition. A damping ratio of 0.5 is underdamped, so
        // the scale rises from 0.92, briefly passes 1.0, then settles.
        AnimatedVisibility(
            visibleState = appear,
            enter = fadeIn() + scaleIn(initialScale = 0.92f, animationSpec = spring(dampingRatio = 0.5f, stiffness = 400f))
        ) {
        // The padding comes first, so the 20dp margin sits outside the width cap. On an 800dp
        // window the card is 760dp wide, while on a 1400dp window it stops at 1040dp.
        // fillMaxHeight is added only when fillHeight is set, and the height is still capped by
        // maxHeight.
        Surface(
            modifier = Modifier.padding(20.dp).widthIn(max = maxWidth).fillMaxWidth()
                .heightIn(max = maxHeight).then(if (fillHeight) Modifier.fillMaxHeight() else Modifier),
            shape = RoundedCornerShape(28.dp), color = canvas, shadowElevation = 24.dp
        ) {
            // The Box lets the loading wheel be stacked above the Column. With matchParentSize the
            // wheel takes the Column's size without changing how the Box is measured.
            Box {
            Column {
                // Header icone + titre + sous-titre (+ bouton fermer)
                Row(
                    Modifier.fillMaxWidth().background(surfaceCard).padding(horizontal = 24.dp, vertical = 18.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start
                ) {
                    GradientTile(icon, tileSize = 48.dp)
                    Spacer(Modifier.width(16.dp))
                    // The weight gives the text all the leftover width, which pushes headerExtra
                    // and the close button to the right edge.
                    Column(Modifier.weight(1f)) {
                        Text(title, style = MaterialTheme.typography.headlineMedium, color = ink)
                        Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = textSecondary)
                    }
                    // Actions a droite, juste avant le bouton fermer.
                    headerExtra(); Spacer(Modifier.width(12.dp))
                    // The close button calls the same onDismiss as a back press or an outside tap.
                    RoundIconButton(AppIcons.close, onDismiss, "Fermer", bg = surfaceSoft, size = 40.dp)
                }
                // Bandeau d'alerte (facultatif, animé à l'apparition/disparition)
                AnimatedVisibility(visible = alertVisible, enter = expandVertically() + fadeIn(), exit = shrinkVertically()) {
                    // The row is composed only while alertVisible is true, and alertText is shown
                    // even when it is empty.
                    Row(
                        Modifier.fillMaxWidth().background(accentGradient).padding(horizontal = 24.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center
                    ) {
                        Icon(AppIcons.alert, null, Modifier.size(18.dp), tint = Color.White)
                        Spacer(Modifier.width(10.dp))
                        Text(alertText, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 13.sp, letterSpacing = 0.5.sp)
                    }
                }
                HorizontalDivider(color = line)
                // Corps : remplit la hauteur si fillHeight, sinon défilable
                val bodyMod = if (fillHeight) Modifier.weight(1f).fillMaxWidth().padding(20.dp)
                              else Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(20.dp)
                // With fillHeight the body takes all the height left after the header, the banner
                // and the footer, and it does not scroll. Otherwise fill = false lets the body
                // shrink to its content but never exceed the remaining space. Overflow then
                // scrolls inside the body so the footer stays on screen, and the padding scrolls
                // with the content.
                Column(bodyMod, verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
                    content()
                }
                HorizontalDivider(color = line)
                // The footer lambda runs in a RowScope, so its buttons may use weight. Buttons are
                // spaced 10dp apart.
                Row(
                    Modifier.fillMaxWidth().background(surfaceCard).padding(horizontal = 20.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) { footer() }
            }
            // Roulette d'attente superposée à toute la modale.
            ApiLoadingWheel(modifier = Modifier.matchParentSize())
            }
        }
        }
      }
    }
}
