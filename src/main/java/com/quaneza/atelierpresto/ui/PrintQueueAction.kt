/*
 * Packs the print queue, coroutine scope, status and preview states, printer settings, label total
 * and queue-change callback into a no-argument callable, so one click handler can start printing.
 * Each call passes all of these values unchanged to etiquettesPrint, and every field is fixed when
 * the object is built.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import com.quaneza.atelierpresto.printing.LabelJob
import com.quaneza.atelierpresto.printing.ZebraPrinterConfig
import kotlinx.coroutines.CoroutineScope

internal class PrintQueueAction(
    private val queue: List<LabelJob>,
    private val scope: CoroutineScope,
    private val statusState: MutableState<PrintStatus>,
    private val printer: ZebraPrinterConfig,
    private val onQueueChange: (List<LabelJob>) -> Unit,
    private val totalLabels: Int,
    private val previewIdState: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        etiquettesPrint(
            queue = queue,
            scope = scope,
            statusState = statusState,
            printer = printer,
            onQueueChange = onQueueChange,
            totalLabels = totalLabels,
            previewIdState = previewIdState,
        )
    }
}
