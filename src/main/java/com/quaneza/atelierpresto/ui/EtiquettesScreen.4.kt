/*
 * Builds the label-printing screen, where the user searches site imputations, queues label jobs,
 * previews one queued job and sends the whole queue to the printer. The queue and printer settings
 * belong to the caller: the panes only report changes through onQueueChange and onPrinterChange.
 * The search text, previewed job id and status message are local state that both panes share. The
 * filtered list, queued-id set and label total are derived from these inputs. The print button
 * passes the current queue, the printer config and a remembered coroutine scope to printQueue,
 * which reports progress through a callback that writes the status.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.printing.LabelJob
import com.quaneza.atelierpresto.printing.ZebraPrinterConfig

@Composable
fun EtiquettesScreen(
    items: List<SiteImputation>,
    loading: Boolean,
    selectedSite: SiteImputation?,
    onSelectSite: (SiteImputation) -> Unit,
    queue: List<LabelJob>,
    onQueueChange: (List<LabelJob>) -> Unit,
    printer: ZebraPrinterConfig,
    onPrinterChange: (ZebraPrinterConfig) -> Unit,
) {
    // This scope is handed to printQueue so that printing runs off the click handler; Compose
    // cancels the scope when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val search = remember { mutableStateOf("") }
    // Holds the imputationId of the queued job being previewed, or null when nothing is selected.
    val previewId = remember { mutableStateOf<String?>(null) }
    // Written by the print callback and passed to both panes, so any of them can show or change
    // the latest message.
    val status = remember { mutableStateOf<String?>(null) }

    // Recomputed only when the items or the search text change. The query is trimmed and
    // lowercased, then matched as a substring of the label or the siteId, so "  AB " matches
    // siteId "xab1". A blank query returns the items unchanged.
    val filtered = remember(items, search.value) {
        val q = search.value.trim().lowercase()
        if (q.isEmpty()) items else items.filter {
            it.label.lowercase().contains(q) || it.siteId.lowercase().contains(q)
        }
    }
    // The set gives the search pane fast lookups of which imputations are already queued; repeated
    // ids collapse into one entry.
    val queuedIds = remember(queue) { queue.map { it.imputationId }.toSet() }
    // Sums the qty of every job, so two jobs with qty 3 and 5 give 8. This number is the label
    // count on the print button, not the number of jobs.
    val totalLabels = remember(queue) { queue.sumOf { it.qty } }
    // Not remembered, so it is looked up again on each recomposition. It becomes null when
    // previewId is null or when that job has left the queue, for example after the queue is
    // cleared.
    val previewJob = queue.find { it.imputationId == previewId.value }

    Column(Modifier.fillMaxSize().background(BrandRed50)) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Wide screens put both panes side by side; narrow ones stack them in a scrolling column.
            val wide = maxWidth > 980.dp
            val hPad = if (wide) 32.dp else 16.dp
            // Only narrow layouts scroll. A scrolling column gives unbounded height, so the Row's
            // weight(1f) and the panes' fillMaxHeight work only in the wide branch.
            Column(
                Modifier
                    .fillMaxSize()
                    .then(if (wide) Modifier else Modifier.verticalScroll(rememberScrollState()))
                    .padding(start = hPad, top = 24.dp, end = hPad, bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                ScreenHeader(
                    "Étiquettes",
                    "Tiges & écrous · étiquettes 50 × 50 mm · Zebra ${printer.host}",
                    AppIcons.printer,
                    trailing = {
                        TextButton(
                            onClick = { onQueueChange(emptyList()) },
                            enabled = queue.isNotEmpty(),
                        ) {
                            // The color follows the same non-empty check as enabled, so the text
                            // is red only when there is something to clear.
                            Text(
                                "Vider la file",
                                color = if (queue.isNotEmpty()) StateErrorColor else Neutral300,
                            )
                        }
                        Button(
                            onClick = {
                                printQueue(queue, printer, scope) { s -> status.value = s }
                            },
                            enabled = queue.isNotEmpty(),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = BrandRed500,
                                contentColor = Neutral0,
                                disabledContainerColor = Neutral200,
                                disabledContentColor = Neutral300,
                            ),
                            shape = RoundedCornerShape(10.dp),
                            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 9.dp),
                        ) {
                            Icon(AppIcons.printer, null, Modifier.size(16.dp))
                            Spacer(Modifier.width(8.dp))
                            Text("Imprimer $totalLabels étiquettes", fontWeight = FontWeight.SemiBold)
                        }
                    },
                )

                if (wide) {
                    Row(
                        Modifier.fillMaxWidth().weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Weights of 1.25 and 1 give the search pane 1.25 / 2.25, about 56%, of
                        // the row width.
                        SearchPane(
                            filtered, loading, queuedIds, selectedSite, onSelectSite, onQueueChange,
                            queue, search, previewId, status,
                            modifier = Modifier.weight(1.25f).fillMaxHeight(),
                        )
                        QueuePane(
                            queue, totalLabels, previewJob, onQueueChange, printer, onPrinterChange,
                            previewId, status,
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                            previewModifier = Modifier.fillMaxWidth().weight(1f),
                        )
                    }
                } else {
                    // This pane gets a fixed 420 dp because a weight or fill height has no bound
                    // inside the scrolling column.
                    SearchPane(
                        filtered, loading, queuedIds, selectedSite, onSelectSite, onQueueChange,
                        queue, search, previewId, status,
                        modifier = Modifier.fillMaxWidth().height(420.dp),
                    )
                    // For the same reason the preview gets a fixed 300 dp, while the pane takes
                    // the height of its content.
                    QueuePane(
                        queue, totalLabels, previewJob, onQueueChange, printer, onPrinterChange,
                        previewId, status,
                        modifier = Modifier.fillMaxWidth(),
                        previewModifier = Modifier.fillMaxWidth().height(300.dp),
                    )
                }
            }
        }
    }
}

/**
 * Returns the imputation's label as it is, with no formatting.
 */
private fun sourceListLabel(it: SiteImputation): String = it.label
