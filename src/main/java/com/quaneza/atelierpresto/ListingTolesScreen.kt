/*
 * The sheet listing tab: the in-stock sheets of one site, grouped by checked grade as
 * ListingTolesPdf.groups gives them, each group under its heading and the stock table header, and
 * "Éditer le PDF", which builds the same listing as a PDF and opens it.
 */
package com.quaneza.atelierpresto

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.model.ToleCategory
import com.quaneza.atelierpresto.model.ToleItem
import com.quaneza.atelierpresto.printing.ListingTolesPdf
import com.quaneza.atelierpresto.ui.AppIcons
import com.quaneza.atelierpresto.ui.EmptyState
import com.quaneza.atelierpresto.ui.ErrorState
import com.quaneza.atelierpresto.ui.FilterPill
import com.quaneza.atelierpresto.ui.GradientButton
import com.quaneza.atelierpresto.ui.LoadingState
import com.quaneza.atelierpresto.ui.PrestoCard
import com.quaneza.atelierpresto.ui.ScreenHeader
import com.quaneza.atelierpresto.ui.SegmentedControl
import com.quaneza.atelierpresto.ui.TableHeaderRow
import com.quaneza.atelierpresto.ui.danger
import com.quaneza.atelierpresto.ui.ink
import com.quaneza.atelierpresto.ui.textSecondary

/**
 * Everything the tab shows is derived on each recomposition from the remembered site, reload
 * counter and checked grades plus the loaded list, and the PDF action takes the same items, site
 * and grades, so the exported listing matches the screen.
 */
@Composable
fun ListingTolesScreen() {
    // Starts on SAINT_ROMAIN; site is an effect key of rememberListeSite, so picking another site
    // in the segmented control starts a new load.
    var site by remember { mutableStateOf(SiteImputation.SAINT_ROMAIN) }
    // Only the error state's retry increments this, and the new value restarts the load for the
    // same site.
    var rechargement by remember { mutableIntStateOf(0) }
    // Every grade starts checked, and each pill adds or removes only its own grade.
    var nuances by remember { mutableStateOf(ToleCategory.entries.toSet()) }
    // Kept as a MutableState object rather than a delegated var so editPdf can write its value; it
    // holds the last export failure, or null.
    val pdfError = remember { mutableStateOf<String?>(null) }
    val liste = rememberListeSite(site, rechargement) { CcpuApi.listToles(it) }
    // The header count sums the group sizes, so it counts only sheets in the groups shown: groups
    // of 3 and 5 sheets give « 8 tôle(s) ».
    val groupes = ListingTolesPdf.groups(liste.items, site, nuances)
    val openPdf = rememberPdfOpener()
    // Rebuilt whenever the items, the site or the grade set change, so a click exports the current
    // selection rather than one captured earlier.
    val editer = remember(liste.items, site, nuances) { EditPdfAction(liste.items, site, nuances, openPdf, pdfError) }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        ScreenHeader("Listing tôles", "${groupes.sumOf { it.second.size }} tôle(s) en stock · ${site.label}", AppIcons.file) {
            SegmentedControl(SiteImputation.entries, site, { it.label }, { site = it })
            GradientButton("Éditer le PDF", editer, icon = AppIcons.printer)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Set minus and plus return new sets, so the assignment changes the state, regroups
            // the list and rebuilds editer.
            ToleCategory.entries.forEach { n ->
                FilterPill(n.label, n in nuances, { nuances = if (n in nuances) nuances - n else nuances + n }, Color(n.colorHex))
            }
            // Stays beside the pills until a later export succeeds, because editPdf sets the value
            // back to null only then.
            pdfError.value?.let { Text("PDF : $it", color = danger, fontSize = 13.sp) }
        }
        PrestoCard(Modifier.fillMaxSize(), padding = PaddingValues(0.dp)) {
            // Order matters: during a reload rememberListeSite keeps the previous items with
            // loading true, so loading is tested first; after a failure the items are empty, so
            // the error is tested before the empty case.
            when {
                liste.loading -> LoadingState("Chargement des tôles…")
                liste.erreur != null -> ErrorState("Tôles indisponibles", liste.erreur) { rechargement++ }
                // Reached when ListingTolesPdf.groups returns no group for these items, site and
                // grades.
                groupes.isEmpty() -> EmptyState("Aucune tôle en stock", "Aucune tôle en stock pour ${site.label} dans les nuances cochées.")
                else -> LazyColumn {
                    groupes.forEach { (nuance, toles) ->
                        item(key = nuance.name) {
                            Row(Modifier.padding(start = 16.dp, top = 14.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                                Box(Modifier.size(10.dp).clip(CircleShape).background(Color(nuance.colorHex)))
                                Spacer(Modifier.width(8.dp))
                                Text(nuance.label, color = ink, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                                Spacer(Modifier.width(8.dp))
                                Text("${toles.size} tôle(s)", color = textSecondary, fontSize = 13.sp)
                            }
                            TableHeaderRow(ComposableSingletons.stockTableHeaderLambda)
                        }
                        // Row keys prefix the sheet id with the grade name and a hyphen, so they
                        // can never equal a heading key, which is the bare enum name;
                        // ListingTolesScreenItems4(toles) yields a function called with the item
                        // scope and index.
                        items(toles.size, key = { "${nuance.name}-${toles[it].id}" }) { ListingTolesScreenItems4(toles)(this, it) }
                    }
                }
            }
        }
    }
}

/** Construit le listing PDF des tôles en stock du site et l'ouvre ; l'erreur éventuelle va dans [pdfError]. */
internal fun editPdf(
    toles: List<ToleItem>,
    site: SiteImputation,
    nuances: Set<ToleCategory>,
    openPdf: (ByteArray, String) -> Unit,
    pdfError: MutableState<String?>,
) {
    // The PDF is built before anything opens, stamped with localDateTimeFr's dd/MM/yyyy and HH:mm,
    // and named Listing_toles_ followed by the site code.
    try {
        openPdf(ListingTolesPdf.build(toles, site, nuances, localDateTimeFr()), "Listing_toles_${site.code}.pdf")
        // Reached only when build and open both return, so an earlier message stays visible until
        // an export succeeds.
        pdfError.value = null
    } catch (e: Exception) {
        // Any Exception from build or open ends here, and one without a message shows « Erreur
        // inconnue »; throwables that are not Exceptions propagate to the caller.
        pdfError.value = e.message ?: "Erreur inconnue"
    }
}
