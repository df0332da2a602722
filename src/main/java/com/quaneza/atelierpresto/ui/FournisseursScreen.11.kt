/*
 * Helpers for the suppliers screen: one records an edited supplier order and opens it in the order
 * sheet, the other draws one contact detail as small secondary text.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.CommandeFournisseur

// Saves the edited order, then shows it in the order sheet.
internal fun onCommandeModifiee(
    onCommandesChange: (List<CommandeFournisseur>) -> Unit,
    commandes: MutableState<List<CommandeFournisseur>?>,
    toutesActuelles: State<List<CommandeFournisseur>>,
    ficheCommande: MutableState<CommandeFournisseur?>,
    commande: CommandeFournisseur
) {

    ficheFournisseurMajCommande(onCommandesChange, commandes, toutesActuelles, commande)

    // This state is set last, so the sheet opens only after majCommande has returned.
    ficheCommande.value = commande

}



@Composable

private fun coordonneeTexte(texte: String) {

    // Fixed 12 sp size and textSecondary colour, whatever text is passed.
    Text(texte, color = textSecondary, fontSize = 12.sp)

}
