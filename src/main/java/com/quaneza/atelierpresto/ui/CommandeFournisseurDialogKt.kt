/*
 * Shows a reference cell. When it is editable and the catalogue has products, it adds a dropdown
 * of matching supplier products under a text cell. Each edit goes out through onChange and
 * recomputes up to eight suggestions. Clicking a suggestion hides the list and passes that product
 * to onChoisir. The menu is open only while the field has focus, the hidden flag is off and there
 * is at least one suggestion; any new input clears the hidden flag.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.PopupProperties
import com.quaneza.atelierpresto.model.ProduitFournisseur

// Cellule de référence : un champ texte avec une liste déroulante des produits fournisseur correspondants.
@Composable
fun CelluleRef(
    valeur: String,
    onChange: (String) -> Unit,
    modifiable: Boolean,
    catalogue: List<ProduitFournisseur>,
    symbole: String,
    modifier: Modifier,
    onChoisir: (ProduitFournisseur) -> Unit,
) {
    // Read-only cells and empty catalogues fall back to a plain text cell, so no focus tracking or
    // menu is set up.
    if (!modifiable || catalogue.isEmpty()) {
        CelluleTexte(valeur, onChange, modifiable, modifier)
        return
    }
    // The same interaction source is handed to the inner text cell, so focus on that field is what
    // drives the menu's visibility.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // Choisir une suggestion masque la liste ; une nouvelle saisie la rouvre.
    var masquees by remember { mutableStateOf(false) }
    // This is recomputed only when valeur or catalogue changes. Blank or whitespace-only input
    // gives no suggestions. Matches are ordered by refCommencePar, highest first; the sort is
    // stable, so ties keep catalogue order. For example, 20 matches are sorted and the first 8 are
    // kept.
    val suggestions = remember(valeur, catalogue) {
        val saisie = valeur.trim()
        if (saisie.isEmpty()) emptyList() else catalogue
            .filter { it.correspond(saisie) }
            .sortedByDescending { it.refCommencePar(saisie) }
            .take(8)
    }
    Box(modifier) {
        CelluleTexte(
            valeur,
            { onChange(it); masquees = false },
            true,
            Modifier.fillMaxWidth(),
            interaction = interaction,
        )
        // focusable = false leaves focus on the text field, so the user can keep typing with the
        // menu open and focused stays true.
        DropdownMenu(
            expanded = focused && !masquees && suggestions.isNotEmpty(),
            onDismissRequest = { masquees = true },
            modifier = Modifier
                .width(460.dp)
                .heightIn(max = 340.dp)
                .background(surfaceCard),
            properties = PopupProperties(focusable = false),
        ) {
            suggestions.forEach { produit ->
                Row(
                    Modifier.fillMaxWidth()
                        .clickable {
                            // The hidden flag is set here because a choice does not pass through
                            // the field's onChange wrapper, which is the only place that clears
                            // the flag. The list therefore stays closed until the user types
                            // again.
                            masquees = true
                            onChoisir(produit)
                        }
                        .padding(horizontal = 9.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The product reference also serves as the icon's content description.
                    Icon(
                        Icons.Outlined.Link,
                        produit.ref,
                        tint = textMuted,
                        modifier = Modifier.size(14.dp),
                    )
                    Text(
                        produit.ref,
                        Modifier.weight(1f),
                        color = textPrimary,
                        fontSize = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // The purchase price (HT) is formatted with the symbol passed in.
                    Text(
                        formatMontant(produit.prixAchat, symbole),
                        color = textSecondary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.2.sp,
                    )
                }
            }
        }
    }
}
