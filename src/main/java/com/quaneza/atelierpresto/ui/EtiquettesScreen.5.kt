/*
 * Renders a stateless card for browsing tige and écrou fiches of one site. The caller owns every
 * value shown: loading flag, selected site, items, queued ids and search text. Each interaction is
 * only reported back through a callback, so the list changes only when the caller passes new
 * values down.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.model.TigeEcrouItem

// Source list card: title with site selector, search row with add-all button,
// then the list or its loading and empty states.
@Composable
internal fun SourceList(
    modifier: Modifier,
    items: List<TigeEcrouItem>,
    loading: Boolean,
    queuedIds: Set<Long>,
    search: String,
    onSearchChange: (String) -> Unit,
    selectedSite: SiteImputation,
    onSelectSite: (SiteImputation) -> Unit,
    onToggle: (TigeEcrouItem) -> Unit,
    onAdd: (TigeEcrouItem) -> Unit,
    onAddAll: () -> Unit,
) {
    // The divider and list are placed after the padded Column, so its 18dp padding applies only to
    // the title and search rows.
    PrestoCard(modifier = modifier) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The site control sits under the title: beside it, the narrow card leaves the title no room.
            CardTitle("Fiches tiges & écrous", AppIcons.nut, amber, amberSoft)
            SegmentedControl(
                options = SiteImputation.entries,
                selected = selectedSite,
                label = { it.label },
                onSelected = onSelectSite,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the search field all the width left over after the fixed 10dp
                // spacer and the button.
                SearchField(search, onSearchChange, "Repère ou n° de commande…", Modifier.weight(1f))
                Spacer(Modifier.width(10.dp))
                // onAddAll takes no argument, so the caller decides which items it adds.
                SoftButton("Tout ajouter", onAddAll, icon = AppIcons.plus, height = 44.dp)
            }
        }
        HorizontalDivider(color = line)
        // loading is checked first, so an empty list while loading shows the loading state rather
        // than "Aucune fiche".
        when {
            // The selected site's label is interpolated so the message names the site being
            // loaded.
            loading -> LoadingState("Chargement des fiches ${selectedSite.label}…")
            items.isEmpty() -> EmptyState(
                "Aucune fiche",
                "Aucune tige ni écrou ne correspond à cette recherche.",
                null,
            )
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(vertical = 6.dp),
            ) {
                // Keying by id keeps each row's state tied to its item across reorders; ids must
                // be unique, as LazyColumn rejects duplicate keys. Each row checks its own API id
                // against queuedIds, and its actions pass that item to onToggle and onAdd.
                val row = SourceListItem(items, onToggle, onAdd, queuedIds)
                items(items.size, key = { items[it].id }) { row(this, it) }
            }
        }
    }
}
