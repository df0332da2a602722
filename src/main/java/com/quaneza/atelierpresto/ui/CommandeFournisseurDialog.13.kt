/*
 * Lays out an order dialog body as two side-by-side columns or one stacked column, chosen from the
 * width it measures. It builds four composable slots (header, order lines, side panel, state bar)
 * that pass its shared MutableState holders on to content functions. Both layouts place these same
 * slots, so they read and write the same state. The chosen layout is also reported to the caller
 * through deuxColonnes.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.model.ActionCommande
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.LigneCommandeFournisseur
import com.quaneza.atelierpresto.model.Utilisateur
import kotlinx.coroutines.CoroutineScope

// Content of the dialog body: it lays out the order lines, the header, the
// side panel and the state bar, in a two-column row when the available width
// is wide and in a single stacked column otherwise.
internal val LARGEUR_COLONNE_DROITE = 480.dp

/**
 * As an extension on BoxWithConstraintsScope, it reads maxWidth and maxHeight from the surrounding
 * box's constraints.
 */
@Composable
internal fun BoxWithConstraintsScope.boxWithConstraintsContent(
    deuxColonnes: MutableState<Boolean>,
    modifiable: Boolean,
    symbole: String,
    c: MutableState<CommandeFournisseur>,
    listes: MutableState<ListesEnTete>,
    enEvidence: ((LigneCommandeFournisseur) -> Boolean)?,
    toutesCommandes: List<CommandeFournisseur>,
    onSave: (CommandeFournisseur) -> Unit,
    utilisateur: Utilisateur?,
    scope: CoroutineScope,
    consultation: Boolean,
    enregistrementEnCours: MutableState<Boolean>,
    message: MutableState<String?>,
    fenetreEnvoi: MutableState<Boolean>,
    approbation: MutableState<Boolean>,
    transmission: MutableState<ActionCommande?>,
) {
    // The comparison is strict: at 1200.dp the layout is two columns, while at exactly 1000.dp it
    // stays stacked.
    val wide = maxWidth > 1000.dp
    // Garde la disposition en deux colonnes en phase avec la largeur disponible.
    LaunchedEffect(wide) {
        // LaunchedEffect runs after composition and again only when wide changes, so the caller's
        // state is updated on a layout switch rather than on every recomposition.
        deuxColonnes.value = wide
    }
    // Keeps the outer box's height, which becomes the right column's minimum height.
    val hauteur = maxHeight

    val enTete: @Composable () -> Unit = {
        blocEnTeteSection(modifiable, symbole, c, listes)
    }
    val lignesCommande: @Composable (Modifier, Boolean) -> Unit = { modifier, remplir ->
        LignesSection(modifiable, symbole, enEvidence, c, modifier, remplir)
    }
    // The side content runs on the ColumnScope receiver, so it can use column-only
    // modifiers; false keeps the supplier block at its natural height.
    val lateral: @Composable ColumnScope.(Boolean) -> Unit = { remplir ->
        ContenuPrincipal(
            modifiable,
            toutesCommandes,
            c,
            onSave,
            utilisateur,
            scope,
            consultation,
            enregistrementEnCours,
            message,
            listes,
            fenetreEnvoi,
            approbation,
            transmission,
            remplir,
        )
    }
    val etat: @Composable () -> Unit = {
        SectionEtat(c)
    }

    if (wide) {
        // Deux colonnes alignees en haut.
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Colonne gauche : en-tete et lignes dans la place restante,
            // puis l'etat en dessous.
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // weight(1f) gives this box all the left-column height that the state bar does not
                // use, and the nested BoxWithConstraints measures that space again.
                BoxWithConstraints(modifier = Modifier.fillMaxWidth().weight(1f)) {
                    // Lays out the header and the lines in the inner scope.
                    ContenuLignes(enTete, lignesCommande)
                }
                // Placed after the weighted box, so the state bar always takes its own height at
                // the bottom of the left column.
                etat()
            }
            // Colonne droite de largeur fixe, au moins aussi haute que la
            // place disponible, avec son propre defilement.
            Column(
                modifier = Modifier
                    .width(LARGEUR_COLONNE_DROITE)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState())
                    .heightIn(min = hauteur),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Natural height here: in this scrolling column a weight would squeeze the supplier
                // block below its content and hide the delivery address.
                lateral(false)
            }
        }
    } else {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // This inner column takes the remaining height and scrolls on its own, which keeps the
            // state bar at 137 outside the scroll and always visible.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                enTete()
                // Passes false because inside a vertical scroll the children get no height bound.
                lignesCommande(Modifier.fillMaxWidth(), false)
                lateral(false)
            }
            etat()
        }
    }
}
