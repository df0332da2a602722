/*
 * Captures the same state as the toggle action but sends the received item to etiquettesAdd. The
 * queue and queuedIds are taken when the object is built, so every call sees the queue as it was
 * at that moment.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import com.quaneza.atelierpresto.model.TigeEcrouItem
import com.quaneza.atelierpresto.printing.LabelJob

internal class AddSourceAction(
    private val onQueueChange: (List<LabelJob>) -> Unit,
    private val queuedIds: Set<Long>,
    private val queue: List<LabelJob>,
    private val previewIdState: MutableState<Long?>,
    private val statusState: MutableState<PrintStatus>,
) : (TigeEcrouItem) -> Unit {
    override fun invoke(p1: TigeEcrouItem) {
        etiquettesAdd(
            onQueueChange = onQueueChange,
            queuedIds = queuedIds,
            queue = queue,
            previewIdState = previewIdState,
            statusState = statusState,
            item = p1,
        )
    }
}
