/*
 * Shows the body of a product sheet dialog and its detail fields in Compose.
 * contenuDialogue picks one of three views: an error view with a retry action, a loading view, or
 * the loaded sheet. For the loaded sheet it passes its shared state holders (row selection,
 * opening flag and error, open order) on to contenuFicheProduit. enregistrerCommande passes an
 * edited order to majCommande and keeps it as the open order.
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

// Part of the FicheProduitDialog file: the dialog's content and the product detail fields. The members it uses from the rest of the file are listed below.
//
// fun Champ(libelle: String, valeur: String)
// fun estLigneDuProduit(l: LigneCommandeFournisseur, reference: String, libelle: String): Boolean
// fun majCommande(onCommandesChange: (List<CommandeFournisseur>) -> Unit, commandesActuelles: State<List<CommandeFournisseur>>, c: CommandeFournisseur)
// fun BoxWithConstraintsScope.contenuFicheProduit(...)

// Contenu du dialogue : erreur (avec nouvel essai), chargement, ou fiche chargée
@Composable
internal fun ColumnScope.contenuDialogue(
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
                ouvertureEnCours, erreurOuverture, ficheCommande)
        }
    }
}

// Commande modifiée depuis sa fiche : elle est enregistrée puis reste affichée
internal fun enregistrerCommande(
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
internal fun correspondAuProduit(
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
internal fun ColumnScope.champsInformations(f: FicheProduit) {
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
