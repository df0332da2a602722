/*
 * Lays out validator cards in a grid whose column count depends on the available width. It
 * highlights the chosen validator and the one whose email matches the last email used. Clicks go
 * back to the caller through onChoix.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.model.Valideur

@Composable
internal fun BoxWithConstraintsScope.grilleValideursContent(
    valideurs: List<Valideur>,
    dernierEmail: String,
    choisi: Valideur?,
    onChoix: (Valideur) -> Unit,
) {
    // Width above 640dp gives 3 columns, above 400dp gives 2, otherwise 1; for example, 500dp
    // gives 2.
    val colonnes = if (maxWidth > 640.dp) 3 else if (maxWidth > 400.dp) 2 else 1
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // For example, 5 validators in 2 columns give rows of 2, 2 and 1, and the last row gets
        // one Spacer.
        valideurs.chunked(colonnes).forEach { rangee ->
            Row(
                modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The email check ignores case, and an empty dernierEmail never marks a card.
                rangee.forEach { v ->
                    val dernier = dernierEmail.isNotEmpty() && v.email.equals(dernierEmail, true)
                    // The row's IntrinsicSize.Min height and fillMaxHeight make every card in a
                    // row as tall as the tallest one.
                    CarteValideur(v, selectionne = v == choisi, dernier = dernier,
                        modifier = Modifier.weight(1f).fillMaxHeight(), onClick = { onChoix(v) })
                }
                // Complète la dernière rangée pour garder des cartes de même largeur.
                repeat(colonnes - rangee.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
