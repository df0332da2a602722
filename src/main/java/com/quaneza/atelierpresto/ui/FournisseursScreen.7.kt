/*
 * Composes the supplier screen from state holders passed in by the caller: a header, a searchable
 * list card and an order panel. Each part is built once as a lambda and placed according to the
 * available width. Callbacks only write to those MutableState values, so loading and saving happen
 * wherever the states are observed.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.Fournisseur

// Lays out the supplier screen: a two-pane row on wide screens, otherwise a single scrolling column.
@Composable
internal fun BoxWithConstraintsScope.fournisseursContenu(
    fournisseurs: MutableState<List<Fournisseur>?>,
    rechargement: MutableState<Int>,
    aModifier: MutableState<Fournisseur?>,
    formulaireOuvert: MutableState<Boolean>,
    trouves: List<Fournisseur>,
    recherche: MutableState<String>,
    erreur: MutableState<String?>,
    selection: MutableState<Fournisseur?>,
    commandes: List<CommandeFournisseur>,
    onCommandesChange: (List<CommandeFournisseur>) -> Unit,
) {
    // Between 820 and 1000 dp the padding widens to 32 dp but the layout stays single-column; only
    // above 1000 dp do the two panes and the cards' wide mode apply.
    val large = maxWidth > 820.dp
    val wide = maxWidth > 1000.dp
    val hPad = if (large) 32.dp else 16.dp

    // Built as lambdas so both layouts reuse the same cards, each supplying its own modifier.
    val celluleListe: @Composable (Modifier) -> Unit = { modifier ->
        FournisseurListCard(
            fournisseurs = trouves,
            wide = wide,
            query = recherche.value,
            onQueryChange = { recherche.value = it },
            errorMessage = if (fournisseurs.value == null) erreur.value else null,
            onRetry = { rechargement.value += 1 },
            selection = selection,
            chargement = fournisseurs.value == null,
            modifier = modifier,
        )
    }

    // The sheet's edit action sets aModifier to the shown supplier before opening the form; the
    // header's add action clears it, so the form starts empty.
    val celluleFiche: @Composable (Modifier) -> Unit = { modifier ->
        fournisseurDetail(wide, commandes, onCommandesChange, selection, aModifier, formulaireOuvert, modifier)
    }

    val enTete: @Composable () -> Unit = {
        FournisseursScreenHeader(fournisseurs, rechargement, aModifier, formulaireOuvert)
    }

    if (wide) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = hPad, top = 24.dp, end = hPad, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            enTete()
            // A failed refresh with a list already loaded shows here, while a failure with nothing
            // loaded goes to the list card and its retry button.
            if (erreur.value != null && fournisseurs.value != null) Text("Actualisation impossible : ${erreur.value}", color = danger, fontSize = 12.sp)
            // weight(1f) gives the row all height left below the header; the panes split width 1 :
            // 1.3, so 1018 dp to share gives about 443 and 575 dp.
            Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                celluleListe(Modifier.weight(1f).fillMaxHeight())
                celluleFiche(Modifier.weight(1.3f).fillMaxHeight())
            }
        }
    } else {
        // Scroll comes before padding so the padding scrolls with the content; height is unbounded
        // here, so the cells get only fillMaxWidth.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = hPad, top = 24.dp, end = hPad, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            enTete()
            if (erreur.value != null && fournisseurs.value != null) Text("Actualisation impossible : ${erreur.value}", color = danger, fontSize = 12.sp)
            celluleListe(Modifier.fillMaxWidth())
            celluleFiche(Modifier.fillMaxWidth())
        }
    }
}
