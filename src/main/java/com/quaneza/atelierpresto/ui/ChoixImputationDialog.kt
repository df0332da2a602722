/*
 * Shows a dialog for picking one delivery imputation from a given list and passes it to onValider.
 * The current pick lives in local Compose state. The pills in the body write that state, and the
 * action row reads it for its label and to decide whether Valider can fire. Annuler and dismissal
 * call onDismiss without passing any choice.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaneza.atelierpresto.model.ElementReference

/**
 * Choix de l'imputation (site de livraison) d'une commande.
 *
 * @param imputations la liste des imputations proposées.
 * @param idActuelle l'identifiant de l'imputation sélectionnée au départ, s'il y en a une.
 */
@Composable
fun ChoixImputationDialog(
    imputations: List<ElementReference>,
    idActuelle: Long?,
    onValider: (ElementReference) -> Unit,
    onDismiss: () -> Unit,
) {
    // Starts on the entry whose id equals idActuelle, otherwise null. With ids 4 and 7, an
    // idActuelle of 7 preselects the second entry, while 9 or null leaves nothing chosen. Because
    // remember has no keys, this runs once, so later changes to either argument do not reset the
    // pick.
    var choix by remember { mutableStateOf(imputations.firstOrNull { it.id == idActuelle }) }

    // Valider is live only when choix is non-null; otherwise a muted button with an empty click
    // takes its place. The live click lambda is remembered per onValider and choice, so it is
    // rebuilt only when one of them changes.
    DialogShell(
        title = "Adresse de livraison",
        subtitle = "Choisir l'imputation (site de livraison) de la commande",
        icon = AppIcons.pin,
        onDismiss = onDismiss,
        maxWidth = 640.dp,
        footer = {
            Text(
                text = choix?.libelle ?: "Choisissez l'imputation",
                modifier = Modifier.weight(1f),
                color = TextSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.width(12.dp))
            SoftButton(
                label = "Annuler",
                onClick = onDismiss,
                contentColor = TextSecondary,
                containerColor = SurfaceSoft,
            )
            choix?.let { enCours ->
                GradientButton(
                    label = "Valider",
                    icon = AppIcons.check,
                    onClick = remember(onValider, enCours) { { onValider(enCours) } },
                )
            } ?: SoftButton(
                label = "Valider",
                icon = AppIcons.check,
                onClick = remember { {} },
                contentColor = TextMuted,
                containerColor = SurfaceSoft,
            )
        },
    ) {
        FormSection(
            titre = "Imputation",
            icone = AppIcons.pin,
            couleur = Violet,
            fond = VioletSoft,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // With an empty list the firstOrNull above yields null and no pill can be picked, so
            // choix stays null and Valider stays inert.
            if (imputations.isEmpty()) {
                Indication("Liste des imputations indisponible")
            } else {
                // Picking a pill writes choix, which recomposes the action row's label and button.
                // The callback passed as toutes does nothing, so it never clears the pick.
                Pastilles(
                    etat = EtatListe.Prete(imputations),
                    selection = choix,
                    onSelect = remember { { r: ElementReference -> choix = r } },
                    onReessayer = remember { {} },
                    vide = "Aucune imputation",
                )
            }
        }
    }
}
