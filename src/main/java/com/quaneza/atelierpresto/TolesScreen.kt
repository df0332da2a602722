/*
 * The sheets tab: the sheets of one site (CcpuApi.listToles), one row each through
 * TolesScreenItemContent, selected on a click and opened in FicheTolesDialog on a double click; a
 * new sheet opens the same dialog blank. A save reloads the list.
 */
package com.quaneza.atelierpresto

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.model.ToleItem
import com.quaneza.atelierpresto.ui.AppIcons
import com.quaneza.atelierpresto.ui.EmptyState
import com.quaneza.atelierpresto.ui.ErrorState
import com.quaneza.atelierpresto.ui.FicheTolesDialog
import com.quaneza.atelierpresto.ui.GradientButton
import com.quaneza.atelierpresto.ui.LoadingState
import com.quaneza.atelierpresto.ui.PrestoCard
import com.quaneza.atelierpresto.ui.ScreenHeader
import com.quaneza.atelierpresto.ui.SegmentedControl
import com.quaneza.atelierpresto.ui.TableHeaderRow
import com.quaneza.atelierpresto.ui.newId
import kotlinx.coroutines.CancellationException

@Composable
fun TolesScreen() {
    var site by remember { mutableStateOf(SiteImputation.SAINT_ROMAIN) }
    var rechargement by remember { mutableIntStateOf(0) }
    val liste = rememberListeSite(site, rechargement) { CcpuApi.listToles(it) }
    val toles = liste.items
    var selected by remember { mutableStateOf<ToleItem?>(null) }
    // La fiche ouverte, et si c'est une nouvelle tôle.
    var ouverte by remember { mutableStateOf<Pair<ToleItem, Boolean>?>(null) }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        ScreenHeader("Tôles", "${toles.size} tôle(s) · ${site.label}", AppIcons.layers) {
            SegmentedControl(SiteImputation.entries, site, { it.label }, { site = it })
            GradientButton("Nouvelle tôle", {
                ouverte = ToleItem(newId("tole"), "", "", "", "", "", "", site = site, epaisseur = 0, nbrePlaques = 0,
                    dimension = "", poidsPlaqueKg = 0.0, poidsTotalCdeKg = 0.0, noBl = "", prixHtTonnes = 0.0,
                    prixVenteMinKg = 0.0) to true
            }, icon = AppIcons.plus)
        }
        PrestoCard(Modifier.fillMaxSize(), padding = androidx.compose.foundation.layout.PaddingValues(0.dp)) {
            TableHeaderRow(ComposableSingletons.ordersTableHeaderLambda)
            when {
                liste.loading -> LoadingState("Chargement des tôles…")
                liste.erreur != null -> ErrorState("Tôles indisponibles", liste.erreur) { rechargement++ }
                toles.isEmpty() -> EmptyState("Aucune tôle", "Aucune tôle pour ${site.label}.")
                else -> LazyColumn {
                    // Called directly: handed over as a function type, the composable class is not found by the runtime.
                    items(toles.size, key = { toles[it].id }) {
                        TolesScreenItemContent(toles, selected, { selected = it }, { ouverte = it to false })(this, it)
                    }
                }
            }
        }
    }
    ouverte?.let { (tole, isNew) ->
        FicheTolesDialog(tole, isNew, toles.map { it.repere }, onSave = { item, pdfs ->
            selected = CcpuApi.saveTole(item, pdfs)
            ouverte = null
            rechargement++
        }, onDismiss = { ouverte = null })
    }
}

/** Une liste chargée pour un site : ses éléments, l'attente et l'erreur éventuelle. */
class ListeSite<T>(val items: List<T>, val loading: Boolean, val erreur: String?)

/** Charge [charger] pour [site] à chaque changement de site ou de [rechargement]. */
@Composable
fun <T> rememberListeSite(site: SiteImputation, rechargement: Int, charger: suspend (SiteImputation) -> List<T>): ListeSite<T> {
    var liste by remember { mutableStateOf(ListeSite<T>(emptyList(), true, null)) }
    LaunchedEffect(site, rechargement) {
        liste = ListeSite(liste.items, true, null)
        liste = try {
            ListeSite(charger(site), false, null)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            ListeSite(emptyList(), false, e.message ?: "Erreur inconnue")
        }
    }
    return liste
}
