/*
 * Chooses the attachments dialog body from a shared loading state, and hands a non-empty ready
 * list to a caller-supplied grid that receives the available width.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

// Draws the body of the dialog according to the current state of the pieces.
// When the pieces are ready and not empty, they are laid out by grille.
@Composable
internal fun ChoixPiecesCorps(
    surCible: String,
    etat: MutableState<EtatPieces>,
    chargements: MutableState<Int>,
    grille: @Composable BoxWithConstraintsScope.(EtatPieces.Pretes) -> Unit
) {
    // Reading etat.value during composition makes this body recompose whenever the state is
    // replaced.
    when (val e = etat.value) {
        EtatPieces.Chargement -> LoadingState("Chargement des pi\u00e8ces jointes\u2026")
        is EtatPieces.Erreur -> ErrorState(
            "Pi\u00e8ces jointes indisponibles",
            e.message,
            // Retrying bumps the counter that triggers a new load.
            { chargements.value = chargements.value + 1 }
        )
        is EtatPieces.Pretes -> if (e.pieces.isEmpty()) {
            // surCible is used only here, for the empty-list message.
            AucunePiece(surCible)
        } else {
            // Filling the width makes the constraints seen by grille span the whole dialog width.
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                grille(e)
            }
        }
    }
}
