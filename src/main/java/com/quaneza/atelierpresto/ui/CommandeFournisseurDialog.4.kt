/*
 * Provides two Compose pieces for a details pane: a two-slot layout and a vertical scrollbar
 * driven by a ScrollState. The layout measures the header first and gives the card whatever height
 * is left in a fixed zone, never less than a minimum. The scrollbar reads the state's value and
 * maxValue on each recomposition, then sizes and offsets a thumb inside a thin track.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Hauteur mini de la zone carte filante (au-dela, elle defile a l'interieur).
private val HAUTEUR_MIN_CARTE_LIGNES = 160.dp

/**
 * Mise en page des DETAILS commande : un en-tete ANCRE en haut (hauteur
 * naturelle, jamais compresse par le contenu) ET la carte filante qui remplit
 * l'espace restant de la zone. La carte recoit toujours une hauteur garantie
 * (au moins [HAUTEUR_MIN_CARTE_LIGNES]) et defile a l'interieur.
 */
@Composable
internal fun ColonneDetailsAncree(
    zone: Dp, modifier: Modifier,
    enTete: @Composable () -> Unit, carte: @Composable () -> Unit
) {
    // The policy captures zone, so it is keyed on it; without the key a new zone would keep
    // measuring with the old height.
    val measurePolicy = remember(zone) {
        object : MultiContentMeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<List<Measurable>>, constraints: Constraints
            ): MeasureResult {
                val mesuresEnTete = measurables[0]
                val mesuresCarte = measurables[1]
                val largeur = constraints.maxWidth
                val ecart = 16.dp.roundToPx()
                // fixedWidth leaves the height unbounded, so the header always gets its natural
                // height and is never squeezed by the card.
                val enTetePlace = mesuresEnTete.map { it.measure(Constraints.fixedWidth(largeur)) }
                val hauteurEnTete = enTetePlace.maxOfOrNull { it.height } ?: 0
                // At density 1, a 600dp zone with a 120px header gives 600 - 120 - 16 = 464px for
                // the card. A 500px header gives 84px, which is raised to 160px, so the total then
                // exceeds the zone.
                val hauteurCarte = (zone.roundToPx() - hauteurEnTete - ecart)
                    .coerceAtLeast(HAUTEUR_MIN_CARTE_LIGNES.roundToPx())
                val cartePlace = mesuresCarte.map {
                    // Exact constraints force the card to fill this height whatever its content,
                    // so any overflow must scroll inside the card.
                    it.measure(Constraints.fixed(constraints.maxWidth, hauteurCarte))
                }
                return layout(constraints.maxWidth, hauteurEnTete + ecart + hauteurCarte) {
                    enTetePlace.forEach { it.place(0, 0) }
                    cartePlace.forEach { it.place(0, hauteurEnTete + ecart) }
                }
            }
        }
    }
    Layout(contents = listOf(enTete, carte), modifier = modifier, measurePolicy = measurePolicy)
}

/**
 * Barre de defilement visible (verticale, a droite) : un fond et un POUCE dont la
 * taille et la position REFLETENT le contenu cache.
 *
 * Taille du pouce = hauteur_piste x (hauteur_visible / hauteur_totale) ; position
 * = proportionnelle a [ScrollState.value] / maxValue. Ne s'affiche que si le
 * contenu depasse réellement la vue (maxValue > 0 et borne connue).
 *
 * Le pouce est POSITIONNE par un decalage (`offset`) et non fabrique entierement en
 * pixels : la barre prend toute la hauteur de son conteneur, la hauteur du pouce est
 * proportionnelle au ratio viewport/contenu, et son deplacement utilise la hauteur
 * mesuree de la piste.
 */
@Composable
fun BarreDefilement(etat: ScrollState, modifier: Modifier = Modifier) {
    // Nothing is drawn when there is nothing to scroll. Nothing is drawn either while maxValue is
    // still Int.MAX_VALUE, which ScrollState holds before the content size is known.
    if (etat.maxValue <= 0 || etat.maxValue == Int.MAX_VALUE) return
    val densite = LocalDensity.current
    BoxWithConstraints(
        modifier = modifier
            .fillMaxHeight()
            .width(10.dp)
            .padding(horizontal = 2.dp, vertical = 4.dp)
    ) {
        // The constraints are read after the padding modifier, so the track excludes the 4dp top
        // and bottom padding.
        val hauteurPiste = with(densite) { maxHeight.toPx() }               // hauteur de la piste du pouce
        // Hauteur VISIBLE du contenu ≈ hauteur mesuree du conteneur (le ScrollState
        // ne la fournit pas).
        val hauteurVue = hauteurPiste
        // With a 400px track and maxValue 600, the total is 1000. The thumb is then 400 * 0.4 =
        // 160px, and at value 300 it sits at (400 - 160) * 0.5 = 120px.
        val hauteurTotale = hauteurVue + etat.maxValue
        val hauteurPouce = (hauteurPiste * (hauteurVue / hauteurTotale))     // hauteur pouce ∝ fraction visible
            .coerceAtLeast(24f)
        val positionPouce = (hauteurPiste - hauteurPouce) * (etat.value.toFloat() / etat.maxValue)  // position ∝ defilement
        // Piste de fond
        Box(Modifier.fillMaxHeight().width(4.dp).clip(RoundedCornerShape(2.dp))
            .background(SurfaceCard).align(Alignment.Center))
        // Pouce : dégradé + hauteur proportionnelle au contenu
        with(densite) {
            // The thumb is anchored at the top centre and then pushed down by the computed offset,
            // so only its y position moves with scrolling.
            Box(
                Modifier
                    .offset(y = positionPouce.toDp())
                    .width(6.dp)
                    .height(hauteurPouce.toDp())
                    .clip(RoundedCornerShape(3.dp))
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Accent.copy(alpha = 0.85f),
                                Accent.copy(alpha = 0.45f)
                            )
                        )
                    )
                    .align(Alignment.TopCenter)
            )
        }
    }
}
