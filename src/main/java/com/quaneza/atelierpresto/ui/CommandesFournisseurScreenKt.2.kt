/*
 * Draws the action buttons of the supplier orders search bar. The buttons write straight into
 * MutableState holders passed in by the caller, so every click changes filter values that the
 * caller also holds. The reset clears the three text searches, turns off the "my orders" filter
 * and puts the status filter back to "Toutes".
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.model.StatutCommandeFournisseur

// Buttons of the supplier orders search bar: the "my orders" toggle and the
// search reset, drawn as a round icon button in compact mode or a soft button otherwise.
@Composable
internal fun CommandesFournisseurScreenBoutons(
    compact: Boolean,
    queMesCommandes: MutableState<Boolean>,
    rechNumero: MutableState<String>,
    rechFournisseur: MutableState<String>,
    rechAffaire: MutableState<String>,
    filtreStatut: MutableState<StatutCommandeFournisseur?>
) {
    // Each click inverts the shared flag, so false becomes true and a second click brings it back
    // to false.
    BoutonMesCommandes(
        actif = queMesCommandes.value,
        compact = compact,
        onClick = { queMesCommandes.value = !queMesCommandes.value }
    )

    // Both branches run the same reset steps and differ only in how they look, so any change to
    // the reset must be made in both lambdas.
    if (compact) {
        RoundIconButton(
            icon = AppIcons.reset,
            onClick = {
                rechNumero.value = ""
                rechFournisseur.value = ""
                rechAffaire.value = ""
                queMesCommandes.value = false
                filtreStatut.value = null
            },
            description = "Réinitialiser la recherche",
            tint = Danger,
            background = DangerSoft,
            size = 42.dp
        )
    } else {
        SoftButton(
            text = "RAZ",
            onClick = {
                rechNumero.value = ""
                rechFournisseur.value = ""
                rechAffaire.value = ""
                queMesCommandes.value = false
                filtreStatut.value = null
            },
            icon = AppIcons.reset,
            tint = Danger,
            background = DangerSoft,
            height = 42.dp
        )
    }
}
