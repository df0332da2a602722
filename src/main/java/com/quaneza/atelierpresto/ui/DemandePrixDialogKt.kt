/*
 * Renders two parts of the price-request dialog inside a column: one shows a card per consulted
 * supplier plus suggested and manual additions, the other lists the request's tracking details.
 * Neither keeps state; every change goes back to the caller through lambdas, each bound to the
 * supplier it concerns.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.DemandePrix
import com.quaneza.atelierpresto.model.FournisseurConsulte

// Two composable sections of the demande-prix dialog: the list of consulted
// suppliers with their actions, and the summary block of the request.
@Composable
internal fun ColumnScope.BlocFournisseursConsultesContent(
    d: DemandePrix,
    suggestions: List<SuggestionFournisseur>,
    suggestionEnCours: String?,
    onAjouterSuggestions: (List<SuggestionFournisseur>) -> Unit,
    onAjouter: () -> Unit,
    actionsPossibles: Boolean,
    onRetirer: (FournisseurConsulte) -> Unit,
    onEnvoyer: (FournisseurConsulte) -> Unit,
    onRetenir: (FournisseurConsulte) -> Unit,
) {
    // This hint is shown in addition to the suggestions and the add button below, not instead of
    // them, so suppliers can still be added.
    if (d.fournisseurs.isEmpty()) {
        Text(
            "Aucun fournisseur : ajoutez ceux à qui envoyer la demande.",
            color = textMuted, fontSize = 13.sp,
        )
    }
    // Une carte par fournisseur, avec ses actions (retirer, envoyer, retenir).
    d.fournisseurs.forEach { f ->
        CarteFournisseurConsulte(
            f, d, actionsPossibles,
            onRetirer = { onRetirer(f) },
            onEnvoyer = { onEnvoyer(f) },
            onRetenir = { onRetenir(f) },
        )
    }
    if (suggestions.isNotEmpty()) {
        CarteSuggestions(suggestions, suggestionEnCours, onAjouterSuggestions)
    }
    // Ajout manuel d'un fournisseur.
    if (d.fournisseursModifiables) {
        // The add button depends only on fournisseursModifiables; actionsPossibles is handed to
        // each card instead.
        SoftButton("Ajouter un fournisseur", onAjouter, modifier = Modifier.fillMaxWidth(), icon = AppIcons.plus, height = 40.dp)
    }
}

@Composable
internal fun ColumnScope.BlocSuiviDemandeContent(c: DemandePrix) {
    // Counts suppliers already sent the request; 2 sent out of 5 gives "2 / 5 fournisseur(s)",
    // while an empty list shows an empty value rather than "0 / 0".
    val envoyees = c.fournisseurs.count { it.envoyee }
    LigneInfo("Rédacteur", c.redacteur)
    LigneInfo("Créée le", c.date)
    LigneInfo("Réponse le", c.dateReponseSouhaitee)
    LigneInfo(
        "Envoyée à",
        if (c.fournisseurs.isEmpty()) "" else "$envoyees / ${c.fournisseurs.size} fournisseur(s)",
    )
    // The order id goes through toInt before formatting; with no order the value stays empty.
    LigneInfo(
        "Commande",
        c.idCommande?.let { "N° ${formatNumeroCommande(it.toInt())}" } ?: "",
    )
}
