/*
 * Déclarations minimales des fenêtres que la fiche demande de prix ouvre et dont les fichiers
 * (DemandePrixActions.kt, qui attend l'éditeur HTML, et PiecesJointesCommandeDialog.2.kt) ne
 * compilent pas encore : mêmes signatures que ces fichiers, et une fenêtre qui dit seulement que
 * la suite est à faire. Chacune disparaît d'ici quand son fichier entre dans la compilation.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.model.DemandePrix
import com.quaneza.atelierpresto.model.FournisseurConsulte

@Composable
fun EnvoiDemandePrixDialog(d: DemandePrix, f: FournisseurConsulte, onEnvoyee: () -> Unit, onDismiss: () -> Unit) =
    FenetreDemandeAFaire("Envoi de la demande de prix N° ${d.id} · ${f.nom}", onDismiss)

@Composable
private fun FenetreDemandeAFaire(titre: String, onDismiss: () -> Unit) {
    DialogShell(
        title = titre, subtitle = "À faire", icon = AppIcons.file, onDismiss = onDismiss,
        maxWidth = 560.dp, maxHeight = 320.dp,
        footer = { Spacer(Modifier.weight(1f)); SoftButton("Fermer", onDismiss) },
    ) {
        Indication("À faire : cette fenêtre n'est pas encore disponible.")
    }
}
