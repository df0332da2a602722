/*
 * Composable parts of a dialog that manages the files attached to an order. The content body first
 * shows a section for files queued for addition, then switches on the load state to show a loading
 * message, an error with retry, an empty prompt or the list of pieces. All state lives in
 * MutableState holders passed in by the caller, so these functions read and write shared state
 * rather than owning it. Deleting takes two steps: a piece is first put in aSupprimer, then either
 * confirmed through SuppressionButton or dropped by AnnulerButton.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.model.PieceJointeCommande

@Composable
internal fun AnnulerButton(
    aSupprimer: MutableState<PieceJointeCommande?>,
    erreurSuppression: MutableState<String?>,
) {
    // The remember call has no keys, so the lambda keeps the holders from the first composition;
    // callers must pass the same MutableState instances each time.
    SoftButton(
        text = "Annuler",
        onClick = remember { {
            // Clearing both holders together resets the pending deletion and any error message
            // left from an earlier attempt.
            aSupprimer.value = null
            erreurSuppression.value = null
        } },
        contentColor = textSecondary,
        containerColor = surfaceSoft,
    )
}

@Composable
internal fun SupprimerTitre(p: PieceJointeCommande) {
    Text("Supprimer « ${p.nomFichier} » ?", color = ink, fontWeight = FontWeight.Bold)
}

@Composable
internal fun ColumnScope.PiecesJointesDialogContent(
    choisirFichiers: () -> Unit,
    surCible: String,
    aAjouter: MutableState<List<PieceAAjouter>>,
    types: MutableState<EtatListe>,
    tentative: MutableState<Boolean>,
    rechargementTypes: MutableState<Int>,
    etat: MutableState<EtatPieces>,
    chargements: MutableState<Int>,
    ouvrir: (ByteArray, String, String) -> Unit,
    choisie: MutableState<PieceJointeCommande?>,
    aSupprimer: MutableState<PieceJointeCommande?>,
    apercu: MutableState<ImageBitmap?>,
) {
    // The add section is only composed while at least one file is queued.
    if (aAjouter.value.isNotEmpty()) {
        // The third callback raises rechargementTypes by one, for example from 2 to 3, so every
        // retry produces a new value.
        SectionAjout(
            aAjouter.value,
            types.value,
            tentative.value,
            remember { { maj: PieceAAjouter -> mettreAJourPiece(aAjouter, maj) } },
            remember { { p: PieceAAjouter -> retirerPiece(aAjouter, p) } },
            remember { { rechargementTypes.value = rechargementTypes.value + 1 } },
            choisirFichiers,
        )
        Spacer(Modifier.height(16.dp))
    }
    // Reading etat.value once into e lets the branches below smart-cast it to Erreur or Pretes.
    when (val e = etat.value) {
        EtatPieces.Chargement -> LoadingState("Chargement des pièces jointes…")
        is EtatPieces.Erreur -> ErrorState(
            "Pièces jointes indisponibles",
            e.message,
            remember { { chargements.value = chargements.value + 1 } },
        )
        is EtatPieces.Pretes -> if (e.pieces.isEmpty()) {
            AucunePiece(surCible) { aucunePiece(choisirFichiers, aAjouter) }
        } else {
            // BoxWithConstraints passes its scope to PiecesJointesBoxContent, which gets the
            // available width through it.
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                PiecesJointesBoxContent(e, ouvrir, choisie, aSupprimer, apercu)
            }
        }

    }
}

@Composable
internal fun SuppressionButton(
    scope: kotlinx.coroutines.CoroutineScope,
    supprimer: suspend (String, Long) -> Unit,
    p: PieceJointeCommande,
    suppressionEnCours: MutableState<Boolean>,
    erreurSuppression: MutableState<String?>,
    aSupprimer: MutableState<PieceJointeCommande?>,
    chargements: MutableState<Int>,
) {
    // The handler is remembered with scope, supprimer and p as keys, so it is rebuilt when any of
    // them changes; while suppressionEnCours is true, the label reads "Suppression…".
    GradientButton(
        text = if (suppressionEnCours.value) "Suppression…" else "Supprimer",
        onClick = remember(scope, supprimer, p) {
            {
                supprimerPiece(scope, suppressionEnCours, erreurSuppression, supprimer, aSupprimer, chargements, p)
            }
        },
        icon = AppIcons.trash,
        colors = SolidColor(danger),
        height = 40.dp,
    )
}
