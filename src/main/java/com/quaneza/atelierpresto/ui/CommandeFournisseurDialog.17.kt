/*
 * Edits the lines of a supplier order as a column of reference cells, each offering matching
 * products from that supplier's catalogue. BlocLignes never mutates the lines itself; every edit
 * builds a new list and hands it to onChange, so the caller owns the list and must pass the
 * updated order back in. CelluleRef filters the catalogue on the typed text and shows the matches
 * in a dropdown. Picking a product reports it through onChoisir, and BlocLignes turns it into line
 * data.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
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
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.LigneCommandeFournisseur
import com.quaneza.atelierpresto.model.ProduitFournisseur

@Composable
private fun BlocLignes(
    c: CommandeFournisseur,
    modifiable: Boolean,
    symbole: String,
    remplir: Boolean,
    enEvidence: (String) -> Boolean,
    modifier: Modifier,
    onChange: (List<LigneCommandeFournisseur>) -> Unit
) {
    val lignes = c.lignes
    // Identifiant de la dernière ligne ajoutée, à faire apparaître
    var aMontrer by remember { mutableStateOf("") }
    // Texte saisi dans la cellule vide servant à ajouter une ligne
    var saisieNouvelle by remember { mutableStateOf("") }

    // Construit une ligne de commande à partir d'un produit du catalogue fournisseur
    fun ligneDepuis(
        p: ProduitFournisseur,
        base: LigneCommandeFournisseur = LigneCommandeFournisseur()
    ): LigneCommandeFournisseur =
        base.copy(ref = p.ref, designation = p.designation, prixUnitaire = p.prixAchat)

    // The catalogue is fetched again only when the order's supplier id changes, not on every
    // recomposition.
    val catalogue = remember(c.fournisseurId) { catalogueFournisseur(c.fournisseurId) }

    Column(modifier.fillMaxWidth()) {
        // Each callback copies the list and replaces the element at its index. Picking a product
        // uses the current line as the base, so it keeps every other field, including its id, and
        // only ref, designation and prixUnitaire change.
        lignes.forEachIndexed { index, l ->
            CelluleRef(
                valeur = l.ref,
                onChange = { ref -> onChange(lignes.toMutableList().also { it[index] = l.copy(ref = ref) }) },
                modifiable = modifiable,
                catalogue = catalogue,
                symbole = symbole,
                modifier = Modifier.fillMaxWidth(),
                onChoisir = { p -> onChange(lignes.toMutableList().also { it[index] = ligneDepuis(p, l) }) }
            )
        }
        // The extra blank cell appears only when editing is allowed and remplir is set. Its text
        // is held locally until a product is chosen, and choosing a product appends a new line
        // built on a default LigneCommandeFournisseur.
        if (modifiable && remplir) {
            CelluleRef(
                valeur = saisieNouvelle,
                onChange = { saisieNouvelle = it },
                modifiable = modifiable,
                catalogue = catalogue,
                symbole = symbole,
                modifier = Modifier.fillMaxWidth(),
                onChoisir = { p ->
                    val l = ligneDepuis(p)
                    onChange(lignes + l)
                    saisieNouvelle = ""
                    aMontrer = l.id
                }
            )
        }
    }
}

@Composable
private fun CelluleRef(
    valeur: String,
    onChange: (String) -> Unit,
    modifiable: Boolean,
    catalogue: List<ProduitFournisseur>,
    symbole: String,
    modifier: Modifier,
    onChoisir: (ProduitFournisseur) -> Unit
) {
    // In read-only mode the reference is shown as plain text, with no field, menu or state.
    if (!modifiable) {
        Text(valeur, modifier = modifier)
        return
    }
    // Vrai quand l'utilisateur a fermé les suggestions ou en a choisi une
    var masquees by remember { mutableStateOf(false) }
    // Suggestions are recomputed only when the text or the catalogue changes. A blank value gives
    // none, and otherwise matching is a case-insensitive substring test on ref or designation, so
    // "ab" matches a ref such as "XAB-12".
    val suggestions = remember(valeur, catalogue) {
        if (valeur.isBlank()) emptyList()
        else catalogue.filter {
            it.ref.contains(valeur, ignoreCase = true) || it.designation.contains(valeur, ignoreCase = true)
        }
    }
    Box(modifier) {
        // Typing clears masquees, so a menu the user dismissed reopens once the new text has
        // matches.
        OutlinedTextField(
            value = valeur,
            onValueChange = {
                masquees = false
                onChange(it)
            },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // The menu opens only when it has not been hidden and at least one product matches.
        DropdownMenu(
            expanded = !masquees && suggestions.isNotEmpty(),
            onDismissRequest = { masquees = true }
        ) {
            suggestions.forEach { p ->
                DropdownMenuItem(
                    text = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(p.ref, color = primary, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                                Text(
                                    p.designation, color = textDark, fontSize = 12.sp,
                                    maxLines = 2, overflow = TextOverflow.Ellipsis
                                )
                            }
                            // The price is shown only when it is above zero, so zero or negative
                            // prices leave only the ref and designation.
                            if (p.prixAchat > 0.0) {
                                Spacer(Modifier.width(10.dp))
                                Text(
                                    formatMontant(p.prixAchat, symbole), color = textSecondary,
                                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold
                                )
                            }
                        }
                    },
                    onClick = remember(onChoisir, p) {
                        {
                            // The menu is hidden before the choice is forwarded, so it stays
                            // closed after the parent rewrites the line.
                            masquees = true
                            onChoisir(p)
                        }
                    }
                )
            }
        }
    }
}
