/*
 * Builds the labels screen's source list and preview card and keeps the print queue in step with
 * them. The caller owns the queue: helpers never change it in place but pass a new list to
 * onQueueChange. Search text, preview id and print status live in MutableState holders that the
 * caller passes in, and each queue change sets the status back to Idle.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.model.TigeEcrouItem
import com.quaneza.atelierpresto.printing.LabelJob

// Queues every filtered item that has an API id and is not queued yet, then resets the print status.
private fun addUnqueuedToQueue(
    filtered: List<TigeEcrouItem>,
    onQueueChange: (List<LabelJob>) -> Unit,
    queue: List<LabelJob>,
    queuedIds: Set<Long>,
    statusState: MutableState<PrintStatus>
) {
    // Items with no API id or whose id is already queued are skipped: with ids {5} queued and
    // filtered ids 5, 7 and null, only a job for 7 is made.
    val added = filtered.mapNotNull { item ->
        CcpuApi.apiIdOf(item)
            ?.takeIf { it !in queuedIds }
            ?.let { id -> LabelJob(item, id) }
    }
    // New jobs go at the end, so the existing queue keeps its order.
    onQueueChange(queue + added)
    if (statusState.value != PrintStatus.Sending) statusState.value = PrintStatus.Idle
}

@Composable
internal fun TigesList(
    filtered: List<TigeEcrouItem>,
    loading: Boolean,
    queuedIds: Set<Long>,
    selectedSite: SiteImputation,
    onSelectSite: (SiteImputation) -> Unit,
    onQueueChange: (List<LabelJob>) -> Unit,
    queue: List<LabelJob>,
    search: MutableState<String>,
    previewId: MutableState<Long?>,
    status: MutableState<PrintStatus>,
    modifier: Modifier,
    grow: Boolean,
) {
    // Arguments are passed by position, so their order must follow SourceList's parameter order.
    // With grow, the card fills the height it is given.
    SourceList(
        if (grow) modifier.fillMaxHeight() else modifier,
        filtered,
        loading,
        queuedIds,
        search.value,
        { search.value = it },
        selectedSite,
        onSelectSite,
        ToggleSourceAction(onQueueChange, queuedIds, queue, previewId, status),
        AddSourceAction(onQueueChange, queuedIds, queue, previewId, status),
        {
            // Only the current filtered list is used, so the search and site filters decide which
            // items the bulk add takes.
            addUnqueuedToQueue(filtered, onQueueChange, queue, queuedIds, status)
        }
    )
}

@Composable
internal fun ColumnScope.PreviewCardContent(previewJob: LabelJob?) {
    CardTitle(
        title = "Aperçu 50 × 50 mm",
        icon = AppIcons.eye,
        color = teal,
        soft = tealSoft
    )
    Spacer(Modifier.height(14.dp))
    // The box centres the fixed 230 dp preview across the card's width.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        LabelPreview(
            previewJob,
            modifier = Modifier.width(230.dp)
        )
    }
}

private fun previewSelected(previewIdState: MutableState<Long?>, id: Long) {
    previewIdState.value = id
}

/**
 * Replaces the whole queue with queueIds, then sets the status back to Idle, the same way
 * addUnqueuedToQueue ends.
 */
private fun queueUpdated(
    onQueueChange: (List<LabelJob>) -> Unit,
    statusState: MutableState<PrintStatus>,
    queueIds: List<LabelJob>
) {
    onQueueChange(queueIds)
    statusState.value = PrintStatus.Idle
}
