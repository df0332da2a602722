/*
 * Wraps one order's attachment calls to CcpuApi (list, add, delete) as suspend lambdas bound to
 * the order id, then hands them to the shared PiecesJointesDialog along with a title and wording.
 * Each lambda is remembered with idCommande as its key, so it is rebuilt only when the order
 * changes.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.model.PieceJointeCommande

/** Extensions d'images reconnues. */
private val EXTENSIONS_IMAGE = setOf("png", "jpg", "jpeg", "gif", "bmp", "webp")

/**
 * Pièces jointes d'une commande : construit le titre et les actions
 * (lecture, ajout, suppression) puis les confie à PiecesJointesDialog.
 */
@Composable
fun PiecesJointesCommandeDialog(
    idCommande: Long,
    fournisseur: String,
    onDismiss: () -> Unit,
) {
    val titre = "Pièces jointes · commande N° ${formatNumeroCommande(idCommande.toInt())}"
    val fetch = remember(idCommande) {
        suspend { CcpuApi.piecesJointesCommande(idCommande) } as suspend () -> List<PieceJointeCommande>
    }
    // The caller supplies login, name, type, extension and bytes in that order; the order id comes
    // from the closure.
    val ajouter = remember<suspend (String, String, String, String, ByteArray) -> Unit>(idCommande) {
        { login: String, nom: String, type: String, ext: String, contenu: ByteArray ->
            CcpuApi.ajouterPieceJointeCommande(login, idCommande, nom, type, ext, contenu)
        }
    }
    // Only login and the piece id come from the dialog.
    val supprimer = remember<suspend (String, Long) -> Unit>(idCommande) {
        { login: String, idPiece: Long ->
            CcpuApi.supprimerPieceJointeCommande(login, idCommande, idPiece)
        }
    }
    // The arguments are positional, so their order must match PiecesJointesDialog's parameters.
    PiecesJointesDialog(
        titre,
        fournisseur,
        "cette commande",
        "de la commande",
        fetch,
        ajouter,
        supprimer,
        onDismiss,
    )
}
