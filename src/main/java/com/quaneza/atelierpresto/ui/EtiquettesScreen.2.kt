/*
 * Renders the "Liste source" card, where the user filters items (TigeEcrouItem) by site and search
 * text, selects them and queues them. The composables hold no state of their own. The caller
 * supplies the items, the loading flag, the search text, the selected site and the set of queued
 * ids, and every tap goes back out through a callback. The caller decides what changes. A row
 * counts as added purely because its tigeId is in queuedIds, and its highlight comes from the
 * item's own selected flag, so nothing changes on screen until the caller passes in new values.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AddBox
import androidx.compose.material.icons.outlined.Inventory
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.SearchOff
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.model.TigeEcrouItem

/**
 * Fully hoisted list card. The site control, the search field, "Tout ajouter" and each row all
 * report through the given callbacks and never change the list directly.
 */
@Composable
private fun SourceList(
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
    onAddAll: () -> Unit
) {
    PrestoCard(modifier) {
        CardTitle("Liste source", Icons.Outlined.Inventory, Lav, LavSoft)
        Spacer(Modifier.height(10.dp))
        SiteSegmentedControl(selected = selectedSite, onSelect = onSelectSite)
        Spacer(Modifier.height(10.dp))
        PrestoTextField(search, onSearchChange, "Rechercher…", icon = Icons.Outlined.Search, singleLine = true)
        Spacer(Modifier.height(10.dp))
        // Enabled only while at least one item is not yet queued. For example, items with ids 1
        // and 2 and queuedIds {1, 2} disable it. An empty list also disables it, because any on an
        // empty list is false.
        PrestoButton("Tout ajouter", onAddAll, Icons.Outlined.AddBox, enabled = items.any { it.tigeId !in queuedIds }, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(12.dp))
        // Branch order matters: loading is checked first, so the spinner replaces the list even
        // when items are already present. The empty-state message appears only when loading has
        // finished.
        when {
            loading -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            }
            items.isEmpty() -> {
                Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                    Icon(Icons.Outlined.SearchOff, null, tint = InkSoft, modifier = Modifier.size(34.dp))
                    Spacer(Modifier.height(8.dp))
                    // A search made only of whitespace counts as no search, so the message asks
                    // the user to synchronise rather than to change the filter.
                    val hasSearch = search.isNotBlank()
                    val message = if (hasSearch) "Aucun résultat" else "Aucune tige écru"
                    val subtitle = if (hasSearch) {
                        "Modifiez la recherche ou le site"
                    } else {
                        "Synchronisez pour charger les tiges écru"
                    }
                    Text(message, color = Ink)
                    Text(
                        subtitle,
                        color = InkSoft,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            else -> {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Keying by tigeId keeps each row's identity across filtering and reloads. The
                    // ids must be unique within items, because LazyColumn rejects duplicate keys.
                    items(items, key = { it.tigeId }) { tig ->
                        val added = tig.tigeId in queuedIds
                        // Tapping anywhere on the row and tapping the checkbox both call onToggle
                        // with the same item. The light primary tint follows tig.selected as
                        // passed in.
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                                .background(if (tig.selected) Primary.copy(alpha = 0.08f) else Color.Transparent)
                                .clickable { onToggle(tig) }.padding(horizontal = 4.dp, vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The checkbox ignores the new checked value it is given and leaves
                            // the actual toggle to the caller.
                            Checkbox(tig.selected, { onToggle(tig) })
                            Column(Modifier.weight(1f).padding(end = 8.dp)) {
                                Text(tig.codeArticle, style = MaterialTheme.typography.labelMedium, color = Ink)
                                Text(
                                    tig.designationExacte,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = InkSoft,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                                // Shows width, height and depth, each formatted with formatMm and
                                // prefixed with T, Ht and Pr.
                                Text(
                                    "T${tig.largeurMm.formatMm()} × Ht${tig.hauteurMm.formatMm()} × Pr${tig.profondeurMm.formatMm()}",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = InkSoft
                                )
                                // A blank AutoCAD reference is shown as an em dash, so the line
                                // never ends in an empty value.
                                Text(
                                    "Réf. : ${tig.referenceAutoCad.ifBlank { "—" }}",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = InkSoft
                                )
                            }
                            // Queued rows get a green circle and icon tint. The button itself
                            // stays enabled, but its click does nothing once the item is queued,
                            // so onAdd fires only for items not yet in queuedIds.
                            val queuedBg = if (added) Good.copy(alpha = 0.14f) else MaterialTheme.colorScheme.surfaceVariant
                            IconButton(
                                { if (!added) onAdd(tig) },
                                modifier = Modifier.size(34.dp).background(queuedBg, CircleShape)
                            ) {
                                val queuedTint = if (added) Good else MaterialTheme.colorScheme.onSurfaceVariant
                                Icon(
                                    Icons.Outlined.Add,
                                    "Ajouter",
                                    tint = queuedTint,
                                    modifier = Modifier.size(16.dp)
                                )
                            }
                        }
                        // A divider follows every row, the last one included.
                        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.5f))
                    }
                }
            }
        }
    }
}
