/*
 * Renders the orders section of a supplier sheet in one of four states, checked in a fixed order:
 * load error with a retry button, loading, empty list, or a summary line followed by a scrollable
 * list of orders. All state comes from holders owned by the caller. Retry only increments
 * essaiCommandes. Each row receives the scope, the change callback and the shared holders for the
 * list, the order being opened, the open error and the opened order.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.StatutCommandeFournisseur
import kotlinx.coroutines.CoroutineScope

/**
 * Contenu de la section « Commandes » de la fiche fournisseur : erreur avec nouvel essai,
 * chargement, liste vide, ou récapitulatif suivi de la liste des commandes.
 */
@Composable
internal fun ColumnScope.FicheFournisseurCommandes(
    remplirHauteur: Boolean,
    scope: CoroutineScope,
    onCommandesChange: (List<CommandeFournisseur>) -> Unit,
    toutesActuelles: State<List<CommandeFournisseur>>,
    commandes: MutableState<List<CommandeFournisseur>?>,
    erreurCommandes: MutableState<String?>,
    essaiCommandes: MutableState<Int>,
    erreurOuverture: MutableState<String?>,
    ouvertureEnCours: MutableState<Boolean>,
    ficheCommande: MutableState<CommandeFournisseur?>
) {
    // The list is read once so that every branch below tests the same snapshot.
    val liste = commandes.value
    // The error is checked before the null test, so it wins even when an earlier list is still
    // held.
    if (erreurCommandes.value != null) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Commandes indisponibles : ${erreurCommandes.value}",
                modifier = Modifier.weight(1f),
                color = danger,
                fontSize = 13.sp
            )
            // Incrémenter le compteur relance le chargement des commandes
            SoftButton("Réessayer", { essaiCommandes.value = essaiCommandes.value + 1 }, icon = AppIcons.reset, height = 34.dp)
        }
    } else if (liste == null) {
        Text("Chargement des commandes…", color = textSecondary, fontSize = 13.sp)
    } else if (liste.isEmpty()) {
        Text("Aucune commande passée chez ce fournisseur", color = textMuted, fontSize = 13.sp)
    } else {
        // Cancelled orders still count in the number of orders but are left out of the HT total.
        // For example, orders of 100, 50 and 20 with the 20 cancelled show 3 orders, the formatted
        // 150 HT, and the note about cancelled orders.
        val actives = liste.filter { it.statut != StatutCommandeFournisseur.ANNULEE }
        // The plural suffix is added only for two or more orders, so a single order reads "1
        // commande".
        val s = if (liste.size > 1) "s" else ""
        Text(
            "${liste.size} commande$s · ${totalParDevise(actives)} HT" +
                if (actives.size < liste.size) " (hors annulées)" else "",
            color = textSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
        // An open failure is shown only in the loaded branch, so it stays hidden during loading or
        // a load error.
        erreurOuverture.value?.let {
            Text("Ouverture impossible, $it", color = danger, fontSize = 12.sp)
        }
        // With remplirHauteur the list takes the column's remaining height through weight.
        // Otherwise it grows with its content up to 420 dp.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (remplirHauteur) Modifier.weight(1f) else Modifier.heightIn(max = 420.dp))
                .clip(RoundedCornerShape(12.dp))
                .border(1.dp, line, RoundedCornerShape(12.dp))
        ) {
            // Keying by id keeps each row's state with its order when the list changes. Ids must
            // be unique, because duplicate keys make LazyColumn throw.
            items(liste.size, key = { liste[it].id }) { i ->
                FicheFournisseurItem(
                    liste,
                    scope,
                    onCommandesChange,
                    toutesActuelles,
                    ouvertureEnCours,
                    erreurOuverture,
                    commandes,
                    ficheCommande
                )(this, i)
            }
        }
    }
}

/** Le total HT de chaque devise, « 150,00 € + 20,00 $ » : des devises différentes ne s'additionnent pas. */
internal fun totalParDevise(commandes: List<CommandeFournisseur>): String =
    commandes.groupBy { it.devise }.map { (d, l) -> formatMontant(l.sumOf { it.totalHt }, d.symbole) }
        .ifEmpty { listOf(formatMontant(0.0)) }.joinToString(" + ")
