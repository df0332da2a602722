/*
 * Renders the body of the print-queue card (QueueCard) for label jobs: a header with the total
 * label count, a divider, then either a hint when the queue is empty or a scrolling list of queued
 * jobs. State stays with the caller; the queue, total and previewed id come in as parameters, and
 * every change goes back out through the two callbacks.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.printing.LabelJob

/**
 * totalLabels is shown as given rather than counted from queue, so the caller must keep it in step
 * with the jobs.
 */
@Composable
internal fun ColumnScope.queueCardBody(
    queue: List<LabelJob>,
    previewId: Long?,
    onPreview: (Long?) -> Unit,
    onQueueChange: (List<LabelJob>) -> Unit,
    totalLabels: Int,
) {
    Box(modifier = Modifier.padding(18.dp)) {
        // The pill adds the plural "s" only above one, so 0 and 1 read "étiquette" while 3
        // reads "3 étiquettes".
        CardTitle("File d'impression", AppIcons.layers, primary, primarySoft,
            trailing = {
                Pill("$totalLabels étiquette${if (totalLabels > 1) "s" else ""}", primary, primarySoft)
            },
        )
    }
    HorizontalDivider(color = line)
    if (queue.isEmpty()) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "Cochez des fiches à gauche (double-clic : un exemplaire de plus).",
                color = textMuted, fontSize = 13.sp, textAlign = TextAlign.Center,
            )
        }
    } else {
        // Compose lazy lists reject duplicate keys, so each idCCPU must be unique within
        // queue.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(vertical = 6.dp),
        ) {
            // Each queued job is keyed by its CCPU id.
            items(queue, key = { it.idCCPU }) { job ->
                QueueRow(job, previewId, onPreview, onQueueChange, queue)
            }
        }
    }
}
