/*
 * Déclarations minimales des fenêtres de workflow que la fiche commande ouvre et dont les fichiers
 * (ApprobationCommandeDialog.kt, DemandeValidationDialog.kt, PiecesJointesCommandeDialog.kt,
 * AjoutBonLivraisonDialog.kt) ne compilent pas encore : mêmes signatures que ces fichiers, et une
 * fenêtre qui dit seulement que la suite est à faire. Chacune disparaît d'ici quand son fichier
 * entre dans la compilation.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.model.ActionCommande
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.StatutCommandeFournisseur
import com.quaneza.atelierpresto.model.Valideur

@Composable
fun ApprobationCommandeDialog(commande: CommandeFournisseur, onApprouvee: () -> Unit, onTerminee: () -> Unit, onDismiss: () -> Unit) =
    FenetreAFaire("Approbation · N° ${formatNumeroCommande(commande.numero)}", onDismiss)

@Composable
fun DemandeValidationDialog(
    commande: CommandeFournisseur,
    action: ActionCommande,
    onTransmise: (Valideur) -> Unit,
    onDismiss: () -> Unit,
    onVerifieeParSoi: () -> Unit = {},
    onApprouvee: () -> Unit = {},
    onTerminee: () -> Unit = onDismiss,
) = FenetreAFaire("${action.label} · N° ${formatNumeroCommande(commande.numero)}", onDismiss)

@Composable
fun PiecesJointesCommandeDialog(idCommande: Long, fournisseur: String, onDismiss: () -> Unit) =
    FenetreAFaire("Pièces jointes · commande N° ${formatNumeroCommande(idCommande.toInt())}", onDismiss)

@Composable
fun AjoutBonLivraisonDialog(commande: CommandeFournisseur, onAjoute: (StatutCommandeFournisseur) -> Unit, onDismiss: () -> Unit) =
    FenetreAFaire("Nouveau bon de livraison · N° ${formatNumeroCommande(commande.numero)}", onDismiss)

@Composable
private fun FenetreAFaire(titre: String, onDismiss: () -> Unit) {
    DialogShell(
        title = titre, subtitle = "À faire", icon = AppIcons.file, onDismiss = onDismiss,
        maxWidth = 560.dp, maxHeight = 320.dp,
        footer = { Spacer(Modifier.weight(1f)); SoftButton("Fermer", onDismiss) },
    ) {
        Indication("À faire : cette fenêtre n'est pas encore disponible.")
    }
}
