/*
 * Shows the parts of the selected site, narrowed by a search box, next to a print queue panel. The
 * caller owns the items, site, queue and printer config and receives changes through callbacks.
 * The search text, preview selection and print status are held here and passed as mutable state to
 * both panels, so edits in one panel are seen by the other. The panels sit side by side on wide
 * screens and stacked on narrow ones.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.model.TigeEcrouItem
import com.quaneza.atelierpresto.printing.LabelJob
import com.quaneza.atelierpresto.printing.ZebraPrinterConfig
import kotlinx.coroutines.CoroutineScope

@Composable
fun EtiquettesScreen(
    items: List<TigeEcrouItem>,
    loading: Boolean,
    selectedSite: SiteImputation,
    onSelectSite: (SiteImputation) -> Unit,
    queue: List<LabelJob>,
    onQueueChange: (List<LabelJob>) -> Unit,
    printer: ZebraPrinterConfig,
    onPrinterChange: (ZebraPrinterConfig) -> Unit,
) {
    // TigesList gets this state and writes to it. Being remembered, it survives recomposition but
    // resets when the screen leaves composition.
    val search = remember { mutableStateOf("") }
    // Null means no job was picked, so the preview falls back to the first queued job.
    val previewId = remember { mutableStateOf<Long?>(null) }
    // Starts Idle, and only QueuePanel receives it.
    val status = remember { mutableStateOf<PrintStatus>(PrintStatus.Idle) }
    // The scope is tied to this composition, so coroutines launched in it are cancelled when the
    // screen leaves.
    val scope = rememberCoroutineScope()

    // La liste affiche uniquement le site choisi.
    val siteItems = remember(items, selectedSite) {
        items.filter { it.site == selectedSite }
    }

    // Keyed on the text value, so filtering reruns only when the search text or the site list
    // changes.
    val filtered = remember(siteItems, search.value) {
        // Trimming makes a blank query like "  " count as empty, which shows every item of the
        // site.
        val q = search.value.trim()
        if (q.isEmpty()) siteItems else siteItems.filter {
            // The match ignores case on either field, so "ab" matches a repere of "AB-12".
            it.repere.contains(q, true) || it.noCommande.contains(q, true)
        }
    }

    // This is rebuilt on every recomposition and lets the list mark parts that are already queued.
    val queuedIds = queue.map { it.idCCPU }.toSet()
    // Copies are summed over all jobs, so an empty queue gives 0.
    val totalLabels = queue.sumOf { it.copies }
    // If the chosen id matches no job, for example after removal, the first job is shown. An empty
    // queue gives null.
    val previewJob = queue.find { it.idCCPU == previewId.value } ?: queue.firstOrNull()

    // The header names the printer the queue goes to; the panels share the height left under it.
    Column(
        Modifier.fillMaxSize().padding(start = 24.dp, top = 24.dp, end = 24.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        ScreenHeader("Étiquettes", "Tiges & écrous · étiquettes 50 × 50 mm · Zebra ${printer.host}", AppIcons.printer)
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // A width of 1000dp gives the side-by-side Row, and 720dp gives the stacked Column.
            val wide = maxWidth >= 980.dp
            if (wide) {
                Row(
                    Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The list has a fixed 340dp width, and QueuePanel takes the rest through
                    // weight(1f).
                    TigesList(
                        modifier = Modifier.width(340.dp),
                        filtered = filtered,
                        loading = loading,
                        queuedIds = queuedIds,
                        selectedSite = selectedSite,
                        onSelectSite = onSelectSite,
                        onQueueChange = onQueueChange,
                        queue = queue,
                        search = search,
                        previewId = previewId,
                        status = status,
                        grow = true
                    )
                    QueuePanel(
                        modifier = Modifier.weight(1f),
                        queue = queue,
                        onQueueChange = onQueueChange,
                        totalLabels = totalLabels,
                        previewJob = previewJob,
                        previewId = previewId,
                        printer = printer,
                        onPrinterChange = onPrinterChange,
                        status = status,
                        scope = scope,
                        grow = true
                    )
                }
            } else {
                Column(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // The 0.46 and 0.54 weights split the height left after spacing, giving the queue
                    // panel slightly more room.
                    TigesList(
                        modifier = Modifier.fillMaxWidth().weight(0.46f),
                        filtered = filtered,
                        loading = loading,
                        queuedIds = queuedIds,
                        selectedSite = selectedSite,
                        onSelectSite = onSelectSite,
                        onQueueChange = onQueueChange,
                        queue = queue,
                        search = search,
                        previewId = previewId,
                        status = status,
                        grow = true
                    )
                    QueuePanel(
                        modifier = Modifier.fillMaxWidth().weight(0.54f),
                        queue = queue,
                        onQueueChange = onQueueChange,
                        totalLabels = totalLabels,
                        previewJob = previewJob,
                        previewId = previewId,
                        printer = printer,
                        onPrinterChange = onPrinterChange,
                        status = status,
                        scope = scope,
                        grow = true
                    )
                }
            }
        }
    }
}

/**
 * The print queue, the preview of the chosen job, the printer card and the print button. The queue
 * card takes the height left by the column beside it when grow is set.
 */
@Composable
internal fun QueuePanel(
    modifier: Modifier,
    queue: List<LabelJob>,
    onQueueChange: (List<LabelJob>) -> Unit,
    totalLabels: Int,
    previewJob: LabelJob?,
    previewId: MutableState<Long?>,
    printer: ZebraPrinterConfig,
    onPrinterChange: (ZebraPrinterConfig) -> Unit,
    status: MutableState<PrintStatus>,
    scope: CoroutineScope,
    grow: Boolean,
) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
        QueueCard(
            Modifier.weight(1f).then(if (grow) Modifier.fillMaxHeight() else Modifier),
            queue, totalLabels, previewId.value, { previewId.value = it }, onQueueChange,
        )
        // Scrolls when the panel is lower than its cards, as in the stacked layout.
        Column(
            Modifier.width(420.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            PrestoCard(Modifier.fillMaxWidth()) { PreviewCardContent(previewJob) }
            PrinterCard(printer, onPrinterChange, status.value)
            GradientButton(
                "Imprimer $totalLabels étiquette${if (totalLabels > 1) "s" else ""}",
                PrintQueueAction(queue, scope, status, printer, onQueueChange, totalLabels, previewId),
                Modifier.fillMaxWidth(), icon = AppIcons.printer,
            )
        }
    }
}

/**
 * Card header row: a 28dp IconTile, the title, then an optional trailing slot that defaults to an
 * empty lambda so callers can omit it.
 */
@Composable
internal fun CardTitle(
    title: String,
    icon: ImageVector,
    color: androidx.compose.ui.graphics.Color,
    soft: androidx.compose.ui.graphics.Color,
    trailing: @Composable RowScope.() -> Unit = {}
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconTile(icon, color, soft, 28.dp)
        Spacer(Modifier.width(10.dp))
        // weight(1f) lets the title take all leftover width, which pushes the trailing content to
        // the right edge. Without it, the trailing content would sit right after the text.
        Text(title, style = MaterialTheme.typography.titleMedium, color = Ink, modifier = Modifier.weight(1f))
        trailing()
    }
}
