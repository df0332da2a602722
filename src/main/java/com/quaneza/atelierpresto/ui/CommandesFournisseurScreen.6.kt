/*
 * Composables that lay out the supplier orders screen: a full-width card whose column measures its
 * available width before handing off to the main content, sections that show the orders of one
 * status, and a list section topped by a strip of status filter pills. The search, supplier, job,
 * own-orders and status filter values are MutableState holders passed down unchanged, so a write
 * in any child is seen by every reader. Orders arrive already grouped in a map keyed by status,
 * which supplies both the section contents and the pill counts.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.StatutCommandeFournisseur

@Composable
private fun ColumnScope.CommandesFournisseurColumnContent(
    rechNumero: MutableState<String>,
    rechFournisseur: MutableState<String>,
    fournisseursConnus: MutableState<List<String>>,
    rechAffaire: MutableState<String>,
    queMesCommandes: MutableState<Boolean>,
    filtreStatut: MutableState<StatutCommandeFournisseur?>
) {
    // The box fills the card's width, and passing this hands the content the BoxWithConstraints
    // scope, which exposes the measured maximum width and height.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        commandesFournisseurContent(rechNumero, rechFournisseur, fournisseursConnus, rechAffaire, queMesCommandes, filtreStatut)
    }
}

@Composable
internal fun CommandesFournisseurCardContent(
    rechNumero: MutableState<String>,
    rechFournisseur: MutableState<String>,
    fournisseursConnus: MutableState<List<String>>,
    rechAffaire: MutableState<String>,
    queMesCommandes: MutableState<Boolean>,
    filtreStatut: MutableState<StatutCommandeFournisseur?>
) {
    // The column content is called inside the card's lambda, so the card must provide a
    // ColumnScope receiver for this to compile.
    PrestoCard(Modifier.fillMaxWidth(), padding = PaddingValues(16.dp)) {
        CommandesFournisseurColumnContent(rechNumero, rechFournisseur, fournisseursConnus, rechAffaire, queMesCommandes, filtreStatut)
    }
}

@Composable
internal fun SectionStatut(
    parStatut: Map<StatutCommandeFournisseur, List<CommandeFournisseur>>,
    selectionner: (CommandeFournisseur) -> Unit,
    ouvrir: (CommandeFournisseur) -> Unit,
    selectionId: String?,
    titre: String,
    statut: StatutCommandeFournisseur,
    m: Modifier,
    hMax: Dp?
) {
    // A status missing from the map shows an empty section instead of failing the lookup.
    SectionCommandes(titre, statutCouleur(statut), statutFond(statut), parStatut[statut] ?: emptyList(),
        false, selectionId, selectionner, ouvrir, hMax, m)
}

/** Sélectionne ce statut comme filtre, ou revient à « Toutes » s'il l'était déjà. */
private fun toggleStatutFiltre(statut: StatutCommandeFournisseur, filtreStatut: MutableState<StatutCommandeFournisseur?>) {
    // Tapping the same pill twice first sets the filter, then returns it to null, which the
    // "Toutes" pill shows as selected.
    filtreStatut.value = if (filtreStatut.value == statut) null else statut
}

/** Bandeau de filtres : « Toutes » puis une pastille par statut vérifié, avec son nombre de commandes. */
@Composable
private fun FiltresStatut(
    filtreStatut: MutableState<StatutCommandeFournisseur?>,
    parStatut: Map<StatutCommandeFournisseur, List<CommandeFournisseur>>
) {
    // Horizontal scrolling keeps every pill on one line when the width is too narrow.
    Row(modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // "Toutes" always writes null instead of toggling, so tapping it again leaves it selected.
        FilterPill("Toutes", filtreStatut.value == null, { filtreStatut.value = null }, ink, false)
        // Only statuses in verifiees get a pill; a status with three orders reads "label · 3", and
        // one absent from the map reads 0.
        StatutCommandeFournisseur.verifiees.forEach { s ->
            val n = (parStatut[s] ?: emptyList()).size
            FilterPill("${s.label} · $n", filtreStatut.value == s,
                onClick = { toggleStatutFiltre(s, filtreStatut) }, accent = statutCouleur(s))
        }
    }
}

@Composable
internal fun SectionListe(
    liste: List<CommandeFournisseur>,
    selectionner: (CommandeFournisseur) -> Unit,
    ouvrir: (CommandeFournisseur) -> Unit,
    selectionId: String?,
    filtreStatut: MutableState<StatutCommandeFournisseur?>,
    parStatut: Map<StatutCommandeFournisseur, List<CommandeFournisseur>>,
    m: Modifier,
    hMax: Dp?
) {
    // The filter strip is passed as the section's trailing content, so it only appears with the
    // full list.
    SectionCommandes("Liste des commandes", ink, surfaceSoft, liste, true, selectionId, selectionner, ouvrir, hMax, m) {
        FiltresStatut(filtreStatut, parStatut)
    }
}
