/*
 * Turns a source item into a queue toggle. The callable captures the current queue, the set of
 * queued ids, the preview and status states and the queue-change callback, then passes them with
 * the item it receives to etiquettesToggle.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import com.quaneza.atelierpresto.model.TigeEcrouItem
import com.quaneza.atelierpresto.printing.LabelJob

internal class ToggleSourceAction(
    private val onQueueChange: (List<LabelJob>) -> Unit,
    private val queuedIds: Set<Long>,
    private val queue: List<LabelJob>,
    private val previewIdState: MutableState<Long?>,
    private val statusState: MutableState<PrintStatus>,
) : (TigeEcrouItem) -> Unit {
    override fun invoke(p1: TigeEcrouItem) {
        etiquettesToggle(
            onQueueChange = onQueueChange,
            queuedIds = queuedIds,
            queue = queue,
            previewIdState = previewIdState,
            statusState = statusState,
            item = p1,
        )
    }
}
