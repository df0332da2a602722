/*
 * Supports a dialog for picking an order line: one helper applies the picked line and clears the
 * pending list, the other builds the dialog's button row with only a cancel action.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.quaneza.atelierpresto.model.LigneCommande

// Applies the chosen order line to the form, then closes the list of lines to choose from.
internal fun onLigneSelected(
    appliquerLigne: (LigneCommande, Boolean) -> Unit,
    lignesAChoisir: MutableState<List<LigneCommande>?>,
    it: LigneCommande
) {
    appliquerLigne(it, true)
    lignesAChoisir.value = null
}

@Composable
internal fun RowScope.choixLigneCommandeDialogContent(onDismiss: () -> Unit) {
    // The weighted spacer takes all free row width, pushing the button to the row's end.
    Spacer(modifier = Modifier.weight(1f))
    SoftButton(
        "Annuler",
        onDismiss,
        contentColor = TextSecondary,
        containerColor = SurfaceSoft
    )
}
