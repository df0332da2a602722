/*
 * Shows a supplier-order card's supplier details and, when editing is allowed, opens pickers to
 * change its supplier or imputation. BlocFournisseur reads the order and the full order list, and
 * keeps two local flags that show the supplier dialog or the imputation dialog. Each dialog's
 * confirm callback builds an updated copy of the order and hands it to onEnregistrerEtRecharger,
 * then clears its flag. InfoIcone draws each detail row.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.ContactMail
import com.quaneza.atelierpresto.model.ElementReference

/**
 * The caller owns saving: this composable never mutates c, it only passes new copies to
 * onEnregistrerEtRecharger.
 */
@Composable
internal fun BlocFournisseur(
    c: CommandeFournisseur, modifiable: Boolean, toutes: List<CommandeFournisseur>,
    modifier: Modifier = Modifier, onEnregistrerEtRecharger: (CommandeFournisseur) -> Unit,
    imputations: List<ElementReference>, onChange: (CommandeFournisseur) -> Unit
) {
    // Nombre d'autres commandes attribuées au même fournisseur (par son nom)
    val nbCommandes = toutes.count { it.id != c.id && it.fournisseur.isNotBlank() && it.fournisseur.equals(c.fournisseur, ignoreCase = true) }
    // Set by the first button and cleared on confirm or dismiss; it is remembered per composition,
    // so it is not kept across recreation.
    val choixOuvert = remember { mutableStateOf(false) }
    // Works like choixOuvert, but for the imputation picker.
    val choixImputation = remember { mutableStateOf(false) }

    FormSection("Fournisseur", AppIcons.Package, teal, tealSoft, modifier.fillMaxWidth(), 8.dp) {
        ContenuBlocFournisseur(nbCommandes, c, modifiable, choixOuvert, choixImputation)
    }
    // The current supplier is preselected only when the order already has an idFournisseur;
    // otherwise the dialog gets null.
    if (choixOuvert.value) {
        ChoixFournisseurDialog(
            c.references.idFournisseur?.let { ElementReference(it, c.fournisseur) },
            c.references.idContact,
            { f, contact -> choisirContact(c, toutes, onEnregistrerEtRecharger, choixOuvert, f, contact) },
            { choixOuvert.value = false }
        )
    }
    // Reselecting the current imputation saves nothing (see choisirImputation).
    if (choixImputation.value) {
        ChoixImputationDialog(
            imputations,
            c.references.idImputation,
            { i -> choisirImputation(c, onEnregistrerEtRecharger, choixImputation, i) },
            { choixImputation.value = false }
        )
    }
}

/**
 * Used for every supplier field, so blank data still takes a row and keeps the card layout stable.
 */
@Composable
internal fun InfoIcone(icon: ImageVector, texte: String) {
    // Valeur vide affichée comme un tiret, en couleur atténuée
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The icon is always muted; only the text colour changes with blankness.
        Icon(icon, null, Modifier.size(16.dp), textMuted)
        Spacer(Modifier.width(10.dp))
        Text(
            texte.ifBlank { "\u2014" },
            color = if (texte.isBlank()) textMuted else textDark,
            fontSize = 13.sp
        )
    }
}
