/*
 * Scales the whole interface by replacing LocalDensity with a reduced density derived from the
 * available space compared with a reference window. EchelleProportionnelle computes the scale and
 * publishes it, along with the original density, through two static composition locals.
 * echelleEcranCourante reads both values so that AvecEchelleEcran can reapply the same reduced
 * density to other content.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import kotlin.math.floor
import kotlin.math.min
import kotlin.ranges.coerceAtLeast

/**
 * Mise à l'échelle proportionnelle de toute l'interface : la mise en page
 * occupe toute la fenêtre, mais la densité (donc les tailles en `dp` et `sp`)
 * est réduite selon la place disponible par rapport à une fenêtre de référence.
 */

/** Largeur de référence (en dp) pour laquelle l'échelle vaut 1. */
private const val LARGEUR_REFERENCE = 1400f

/** Hauteur de référence (en dp) pour laquelle l'échelle vaut 1. */
private const val HAUTEUR_REFERENCE = 840f

/** Échelle minimale appliquée, quelle que soit la taille de la fenêtre. */
private const val ECHELLE_MIN = 0.70f

/** Largeur maximale (en px) d'une fenêtre soumise au plafond [ECHELLE_FULL_HD]. */
private const val LARGEUR_FULL_HD_PX = 1920

/** Hauteur maximale (en px) d'une fenêtre soumise au plafond [ECHELLE_FULL_HD]. */
private const val HAUTEUR_FULL_HD_PX = 1080

/** Plafond de l'échelle pour une fenêtre ne dépassant pas le format Full HD. */
private const val ECHELLE_FULL_HD = 0.85f

/** Échelle calculée par [EchelleProportionnelle]. */
private val LocalEchelleEcran = staticCompositionLocalOf { 1f }

/** Densité d'origine, avant réduction par [EchelleProportionnelle]. */
private val LocalDensiteEcran = staticCompositionLocalOf<Density?> { null }

/**
 * Example: a 1920×1080 px window at density 1 gives ratios 1.37 and 1.29. The Full HD cap of 0.85
 * wins, and the rounding lowers it to 0.84.
 */
@Composable
fun EchelleProportionnelle(content: @Composable () -> Unit) {
    // Read before the provider below replaces it; this original density converts pixels to dp and
    // is exposed as LocalDensiteEcran.
    val base = LocalDensity.current
    // The constraints are in pixels of the incoming layout.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Dimensions disponibles, en dp de la densité d'origine.
        val largeur = if (constraints.hasBoundedWidth) constraints.maxWidth / base.density else LARGEUR_REFERENCE
        // An unbounded axis falls back to its reference size, so its ratio is 1 and the other axis
        // decides.
        val hauteur = if (constraints.hasBoundedHeight) constraints.maxHeight / base.density else HAUTEUR_REFERENCE
        // Une fenêtre ne dépassant pas le format Full HD est plafonnée à ECHELLE_FULL_HD.
        val plafond =
            if (constraints.hasBoundedWidth &&
                constraints.maxWidth <= LARGEUR_FULL_HD_PX &&
                constraints.hasBoundedHeight &&
                constraints.maxHeight <= HAUTEUR_FULL_HD_PX
            ) {
                // Both axes must be bounded and within the limits in physical pixels, not dp.
                ECHELLE_FULL_HD
            } else {
                // Above Full HD on either axis, the cap is 1, so the scale never exceeds 1.
                1f
            }
        // Taking the smaller ratio keeps the reference layout fitting on both axes. The floor of
        // 0.70 overrides it: 1000×700 dp gives 0.714, which rounds down to 0.70.
        val brute = min(plafond, min(largeur / LARGEUR_REFERENCE, hauteur / HAUTEUR_REFERENCE))
            .coerceAtLeast(ECHELLE_MIN)
        // Arrondi par paliers de 0,02 : un redimensionnement d'un pixel ne change pas l'échelle.
        val echelle = floor(brute * 50f) / 50f
        // fontScale is kept, so dp and sp shrink by the same factor.
        CompositionLocalProvider(
            LocalDensity provides Density(base.density * echelle, base.fontScale),
            LocalEchelleEcran provides echelle,
            LocalDensiteEcran provides base,
            content = content,
        )
    }
}

/**
 * Réapplique à [content] la densité réduite calculée à partir de la densité
 * d'origine [densiteEcran] et de [echelle] (valeurs obtenues par
 * [echelleEcranCourante]). Sans effet si la densité est inconnue ou si
 * l'échelle vaut au moins 1.
 */
@Composable
fun AvecEchelleEcran(echelle: Float, densiteEcran: Density?, content: @Composable () -> Unit) {
    if (densiteEcran == null || echelle >= 1f) {
        content()
    } else {
        // The reduction is built from the given original density, not the current LocalDensity, so
        // a subtree that is already reduced is not reduced twice.
        CompositionLocalProvider(LocalDensity provides Density(densiteEcran.density * echelle, densiteEcran.fontScale), content = content)
    }
}

/** Échelle courante et densité d'origine fournies par [EchelleProportionnelle]. */
@Composable
fun echelleEcranCourante(): Pair<Float, Density?> = LocalEchelleEcran.current to LocalDensiteEcran.current
