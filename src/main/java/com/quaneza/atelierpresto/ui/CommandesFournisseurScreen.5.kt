/*
 * Lays out the supplier-order search filters as a single row or a two-row column, depending on the
 * width that BoxWithConstraintsScope reports. The caller owns every filter value as a
 * MutableState, so the fields and buttons read and write that shared state directly, and this
 * function only decides where each one is placed.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.model.StatutCommandeFournisseur

@Composable
internal fun BoxWithConstraintsScope.commandesFournisseurContent(
    rechNumero: MutableState<String>,
    rechFournisseur: MutableState<String>,
    fournisseursConnus: MutableState<List<String>>,
    rechAffaire: MutableState<String>,
    queMesCommandes: MutableState<Boolean>,
    filtreStatut: MutableState<StatutCommandeFournisseur?>,
) {
    // The two thresholds overlap: at 500 dp uneLigne and modeCompact are both true, so a single
    // row gets compact buttons, and full buttons appear from 640 dp.
    val uneLigne = maxWidth >= 470.dp
    val modeCompact = maxWidth < 640.dp
    // À partir de 470 dp : numéro · fournisseur · affaire · boutons sur une seule
    // ligne. En dessous : colonne numéro+affaire · fournisseur+boutons.
    val boutonsContent: @Composable () -> Unit = {
        CommandesFournisseurScreenBoutons(modeCompact, queMesCommandes, rechNumero, rechFournisseur, rechAffaire, filtreStatut)
    }

    if (uneLigne) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
            // Row measures the unweighted buttons first, and the 0.7:1.6:0.8 weights then split
            // the remaining width, while widthIn keeps the number and affaire fields at least 70
            // and 80 dp.
            ChampRechNumero(rechNumero, Modifier.weight(0.7f).widthIn(min = 70.dp))
            ChampRechFournisseur(rechFournisseur, fournisseursConnus, Modifier.weight(1.6f))
            ChampRechAffaire(rechAffaire, Modifier.weight(0.8f).widthIn(min = 80.dp))
            boutonsContent()
        }
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
                ChampRechNumero(rechNumero, Modifier.weight(0.8f))
                ChampRechAffaire(rechAffaire, Modifier.weight(1f))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
                ChampRechFournisseur(rechFournisseur, fournisseursConnus, Modifier.weight(1f))
                // The buttons share the second row with the supplier field, which takes all the
                // width they leave.
                boutonsContent()
            }
        }
    }
}
