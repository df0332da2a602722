/*
 * Shows the body of a product sheet dialog and the rows of its purchase history in Compose.
 * contenuDialogue picks one of three views: an error view with a retry action, a loading view, or
 * the loaded sheet. For the loaded sheet it passes its shared state holders (row selection,
 * opening flag and error, open order) on to contenuFicheProduit. enregistrerCommande passes an
 * edited order to majCommande and keeps it as the open order. historiqueLignes reports taps by
 * index into the list h it was given, so callers must read those indexes against that same list.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.FicheProduit
import com.quaneza.atelierpresto.model.LigneCommandeFournisseur
import com.quaneza.atelierpresto.model.ProduitFournisseur
import kotlinx.coroutines.CoroutineScope

// Part of the FicheProduitDialog file: the dialog's content, the product detail fields,
// and the order history list. The members it uses from the rest of the file are listed below.
//
// fun Champ(libelle: String, valeur: String)
// fun estLigneDuProduit(l: LigneCommandeFournisseur, reference: String, libelle: String): Boolean
// fun majCommande(onCommandesChange: (List<CommandeFournisseur>) -> Unit, commandesActuelles: State<List<CommandeFournisseur>>, c: CommandeFournisseur)
// fun BoxWithConstraintsScope.contenuFicheProduit(...)

// Contenu du dialogue : erreur (avec nouvel essai), chargement, ou fiche chargée
@Composable
private fun ColumnScope.contenuDialogue(
    f: FicheProduit?,
    erreur: MutableState<String?>,
    essai: MutableState<Int>,
    scope: CoroutineScope,
    onCommandesChange: (List<CommandeFournisseur>) -> Unit,
    commandesActuelles: State<List<CommandeFournisseur>>,
    selection: MutableState<Int?>,
    ouvertureEnCours: MutableState<Boolean>,
    erreurOuverture: MutableState<String?>,
    ficheCommande: MutableState<CommandeFournisseur?>
) {
    // The error is checked first, so an error message wins even when a sheet f is already loaded;
    // a null f means loading only when there is no error.
    when {
        erreur.value != null -> ErrorState(
            "Chargement de la fiche impossible", erreur.value ?: "") {
            // The retry only increments essai, so each press gives it a new value, even after
            // several failed attempts.
            essai.value++
        }
        f == null -> LoadingState("Chargement de la fiche produit…")
        else -> BoxWithConstraints(modifier = Modifier.fillMaxWidth()
            .weight(1f)
        ) {
            // this is passed on explicitly as the constraints scope, so the callee can read the
            // measured size; weight(1f) gives the box the column's remaining height.
            contenuFicheProduit(f, scope, onCommandesChange, commandesActuelles, selection,
                ouvertureEnCours, erreurOuverture, ficheCommande, this)
        }
    }
}

// Commande modifiée depuis sa fiche : elle est enregistrée puis reste affichée
private fun enregistrerCommande(
    onCommandesChange: (List<CommandeFournisseur>) -> Unit,
    commandesActuelles: State<List<CommandeFournisseur>>,
    ficheCommande: MutableState<CommandeFournisseur?>,
    it: CommandeFournisseur
) {
    // The list is updated first; then the open order is set to the same edited object, so the
    // displayed sheet shows what was just saved.
    majCommande(onCommandesChange, commandesActuelles, it)
    ficheCommande.value = it
}

// Une ligne de commande correspond au produit d'après la fiche, à défaut d'après le produit fournisseur
private fun correspondAuProduit(
    f: FicheProduit?,
    produit: ProduitFournisseur,
    l: LigneCommandeFournisseur
): Boolean =
    estLigneDuProduit(l, f?.reference ?: produit.ref, f?.libelle ?: produit.designation)

/**
 * Price and weight become empty strings when zero or negative, so they display as empty values
 * instead of showing 0.
 */
@Composable
private fun ColumnScope.champsInformations(f: FicheProduit) {
    Champ("Libellé", f.libelle)
    Champ("Description", f.description)
    Champ("Référence", f.reference)
    Champ("Fournisseur", f.fournisseur)
    Champ("Famille", f.famille)
    Champ("Sous-famille", f.sousFamille)
    Champ("Prix d'achat HT", if (f.prixAchatHt > 0) formatMontant(f.prixAchatHt) else "")
    // With three decimals, the trailing zeros are cut and then a bare separator is removed, so
    // 1,500 shows as 1,5 kg and 2,000 as 2 kg.
    Champ("Poids", if (f.poidsKg > 0) "${formatNumber(f.poidsKg, 3).trimEnd('0').trimEnd(',', '.')} kg" else "")
    Champ("Gencode", f.gencode)
    Champ("Code-barres", f.codeBarre)
    // This field always has a value, Oui or Non, unlike the text fields above.
    Champ("Plus au catalogue", if (f.plusAuCatalogue) "Oui" else "Non")
    Champ("Saisi le", f.saisiLe)
    Champ("Saisi par", f.saisiPar)
}

// Valeur d'un champ ; une valeur vide est affichée « — » en grisé
@Composable
private fun champValeur(valeur: String) {
    // isBlank also catches whitespace-only values, so these show the dash in the muted colour too.
    Text(valeur.ifBlank { "—" },
        color = if (valeur.isBlank()) TextMuted else TextDark,
        fontSize = 13.sp)
}

// Lignes de l'historique des achats
private fun LazyListScope.historiqueLignes(
    h: List<LigneCommandeFournisseur>,
    selection: Int?,
    onSelect: (Int) -> Unit,
    onOuvrir: (Int) -> Unit
) {
    // i is the position in h; selection, onSelect and onOuvrir all use that position.
    itemsIndexed(h) { i, l ->
        val ligneSelectionnee = selection == i
        // The tap detector is keyed on i, so it is rebuilt when a row moves to another position.
        Row(modifier = Modifier.fillMaxWidth()
            .background(if (ligneSelectionnee) selectionContainer() else Color.Transparent)
            // Un appui sur la ligne la sélectionne
            .pointerInput(i) { detectTapGestures(onTap = { onSelect(i) }) }
            .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Label and comment share the free width equally, while the fixed 96 and 72 dp keep
            // the date and number columns aligned from row to row.
            Text(l.libelleAchat, modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall)
            Text(l.libelleCommentaire, modifier = Modifier.weight(1f),
                color = TextMuted, style = MaterialTheme.typography.labelSmall,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Date de commande
            Text(l.dateCommande.orEmpty(), modifier = Modifier.width(96.dp),
                style = MaterialTheme.typography.labelSmall)
            // Numéro de commande affiché comme un lien : un appui ouvre la commande
            val ouvrable = !l.numCommande.isNullOrBlank()
            // A null or blank number shows as empty text in the normal colour, with no underline
            // and no bold.
            Text(l.numCommande.orEmpty(), modifier = Modifier.width(72.dp)
                .pointerInput(l.numCommande) {
                    // The number has its own tap detector: a tap opens the order only when there
                    // is a number, and otherwise this detector does nothing.
                    detectTapGestures(onTap = {
                        if (ouvrable) onOuvrir(i)
                    })
                },
                color = if (ouvrable) primary else textDark,
                fontWeight = if (ouvrable) FontWeight.SemiBold else FontWeight.Normal,
                style = MaterialTheme.typography.labelSmall.copy(
                    textDecoration = if (ouvrable) TextDecoration.Underline else null))
        }
    }
}
