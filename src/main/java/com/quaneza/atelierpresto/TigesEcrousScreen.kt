/*
 * The rods and nuts tab: the lots of one site (CcpuApi.listTigesEcrous), one row each through
 * TigeEcrouRowItem, opened in FicheTigesEcrousDialog on a double click. The record saves through
 * CcpuApi.saveTigeEcrou and prints its label on the shared Zebra printer, as the labels tab does.
 */
package com.quaneza.atelierpresto

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.model.TigeEcrouItem
import com.quaneza.atelierpresto.printing.LabelJob
import com.quaneza.atelierpresto.printing.ZebraLabels
import com.quaneza.atelierpresto.printing.ZebraPrinterConfig
import com.quaneza.atelierpresto.ui.AppIcons
import com.quaneza.atelierpresto.ui.EmptyState
import com.quaneza.atelierpresto.ui.ErrorState
import com.quaneza.atelierpresto.ui.FicheTigesEcrousDialog
import com.quaneza.atelierpresto.ui.GradientButton
import com.quaneza.atelierpresto.ui.LoadingState
import com.quaneza.atelierpresto.ui.PrestoCard
import com.quaneza.atelierpresto.ui.ScreenHeader
import com.quaneza.atelierpresto.ui.SegmentedControl
import com.quaneza.atelierpresto.ui.TableHeaderRow

/**
 * The printer comes from Atelier on every call, so a change saved in Étiquettes applies to the
 * next label printed here.
 */
@Composable
fun TigesEcrousScreen(printer: ZebraPrinterConfig) {
    // Starts on SAINT_ROMAIN each time the tab is composed, and a site change restarts the load in
    // rememberListeSite.
    var site by remember { mutableStateOf(SiteImputation.SAINT_ROMAIN) }
    // Bumped by the error retry and after every save, to reload the current site.
    var rechargement by remember { mutableIntStateOf(0) }
    val liste = rememberListeSite(site, rechargement) { CcpuApi.listTigesEcrous(it) }
    val items = liste.items
    // Set by the row callback, and to what saveTigeEcrou returns after a save.
    var selected by remember { mutableStateOf<TigeEcrouItem?>(null) }
    // La fiche ouverte ; une nouvelle fiche s'ouvre sans élément.
    var ouverte by remember { mutableStateOf<TigeEcrouItem?>(null) }
    // Set only by « Nouvelle fiche »; save and dismiss clear it together with ouverte.
    var nouvelle by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        ScreenHeader("Tiges / Écrous", "${items.size} lot(s) · ${site.label}", AppIcons.nut) {
            SegmentedControl(SiteImputation.entries, site, { it.label }, { site = it })
            GradientButton("Nouvelle fiche", { nouvelle = true }, icon = AppIcons.plus)
        }
        PrestoCard(Modifier.fillMaxSize(), padding = PaddingValues(0.dp)) {
            // The column header sits above the when, so it stays visible while loading, on error
            // and when the site has no lot.
            TableHeaderRow(ComposableSingletons.colorsTableHeaderLambda)
            when {
                liste.loading -> LoadingState("Chargement des tiges et écrous…")
                liste.erreur != null -> ErrorState("Tiges / écrous indisponibles", liste.erreur) { rechargement++ }
                items.isEmpty() -> EmptyState("Aucun lot", "Aucune tige ni écrou pour ${site.label}.")
                else -> LazyColumn {
                    // Keys are the lot ids, so the ids must be unique within the site's list.
                    items(items.size, key = { items[it].id }) {
                        // TigeEcrouRowItem yields a function called here with the item scope and
                        // the index; its first callback sets selected, the second opens the lot in
                        // the dialog.
                        TigeEcrouRowItem(items, selected, { selected = it }, { ouverte = it })(this, it)
                    }
                }
            }
        }
    }
    if (ouverte != null || nouvelle) {
        // Snapshot of the open lot; it is null for a new record, which gives the dialog no item
        // and isTigesEcrous false.
        val item = ouverte
        // On save the list reloads through rechargement. Printing needs the record's API id, so a
        // lot without one throws an IllegalStateException from error() before anything is sent;
        // otherwise one job becomes ZPL at the printer's dpi and goes raw to the trimmed host and
        // the port.
        FicheTigesEcrousDialog(
            onDismiss = { ouverte = null; nouvelle = false },
            onSave = { i, pdf ->
                selected = CcpuApi.saveTigeEcrou(i, pdf)
                ouverte = null
                nouvelle = false
                rechargement++
            },
            isTigesEcrous = item?.type == "TIGES_ECROUS",
            item = item,
            existingItems = items,
            onPrintLabel = { i ->
                val job = LabelJob(i, CcpuApi.apiIdOf(i) ?: error("Fiche non enregistrée : pas d'idCCPU"))
                sendRawToPrinter(printer.host.trim(), printer.port, ZebraLabels.zpl(listOf(job), printer.dpi))
            },
        )
    }
}
