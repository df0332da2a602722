/*
 * Shows the attachments of one price request by handing the shared attachments dialog its load,
 * add and delete actions, each bound to the request id.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.quaneza.atelierpresto.data.CcpuApi

/** Pièces jointes d'une demande de prix. */
@Composable
fun PiecesJointesDemandePrixDialog(idDemande: Long, objet: String, onDismiss: () -> Unit) {
    // remember(idDemande) keeps the same three lambdas across recompositions and rebuilds them
    // only when the id changes, so every call targets the current request; the dialog passes in
    // the login for each add or delete.
    PiecesJointesDialog(
        titre = "Pi\u00e8ces jointes \u00b7 demande de prix N\u00b0 $idDemande",
        contexte = objet,
        surCible = "cette demande de prix",
        deCible = "de la demande de prix",
        lire = remember(idDemande) { suspend { CcpuApi.piecesJointesDemandePrix(idDemande) } },
        ajouter = remember(idDemande) { { login, nom, type, ext, contenu -> CcpuApi.ajouterPieceJointeDemandePrix(login, idDemande, nom, type, ext, contenu) } },
        supprimer = remember(idDemande) { { login, idPiece -> CcpuApi.supprimerPieceJointeDemandePrix(login, idDemande, idPiece) } },
        onDismiss = onDismiss,
    )
}
