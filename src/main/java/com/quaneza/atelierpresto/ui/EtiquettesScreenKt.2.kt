/*
 * Draws a scaled preview of one queued label and holds the actions that change the print queue.
 * The preview places every element by millimetre coordinates and converts them to dp from the box
 * width, so it keeps its proportions at any size. A CODE128 barcode is drawn on a Canvas from bar
 * and space widths. The queue is an immutable list that is replaced through onQueueChange, and
 * previewId and status are shared MutableState that every action updates. Printing sends ZPL for
 * the whole queue and clears the queue only when the send succeeds.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.sendRawToPrinter
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.model.TigeEcrouItem
import com.quaneza.atelierpresto.printing.Code128
import com.quaneza.atelierpresto.printing.LabelJob
import com.quaneza.atelierpresto.printing.ZebraLabels
import com.quaneza.atelierpresto.printing.ZebraPrinterConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ─────────────────────────────────────────────────────────────────────────────
// Barcode CODE128 via Canvas.
// ─────────────────────────────────────────────────────────────────────────────
@Composable
internal fun Barcode(data: String, mm: Dp, modifier: Modifier) {
    // The widths are remembered per data string, so they are only recomputed when the encoded
    // value changes.
    val widths = remember(data) { Code128.widths(data) }
    Canvas(modifier) {
        // Clamping to at least one avoids a division by zero when the widths are empty.
        val total = widths.sum().coerceAtLeast(1)
        // A quiet zone of mm.toPx() is kept on both sides. The caller passes u, so the margin is
        // one millimetre.
        val quiet = mm.toPx()
        // This is the pixels per module. For example, a width of 300 px, a 10 px quiet zone and
        // 100 modules give (300 − 20) / 100 = 2.8 px.
        val unit = (size.width - 2 * quiet) / total
        var x = quiet
        // The widths alternate bar then space, starting with a bar. Only bars are drawn, at 82% of
        // the height.
        var bar = true
        widths.forEach { w ->
            if (bar) drawRect(
                color = ink,
                topLeft = Offset(x, 0f),
                size = Size(unit * w, size.height * 0.82f)
            )
            // x advances for spaces as well, so each bar starts at the running sum of all earlier
            // widths.
            x += unit * w
            bar = !bar
        }
    }
}

/**
 * Renders a square card that holds the label layout, or a placeholder hint when job is null.
 */
@Composable
fun LabelPreview(job: LabelJob?, modifier: Modifier = Modifier) {
    BoxWithConstraints(
        modifier = modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(8.dp))
            .background(surfaceCard)
            .border(1.dp, line, RoundedCornerShape(8.dp))
    ) {
        // The label itself is drawn by labelPreviewContent, in label millimetres scaled to the box.
        labelPreviewContent(job)
    }
}

// Every element is positioned absolutely from its millimetre origin, not by row or column
// layout.
internal fun labelPreviewAt(u: Dp, x: Float, y: Float): Modifier = Modifier.offset(u * x, u * y)

// Text sizes are given in millimetres and converted to sp through the current density, so
// the text scales with the preview.
internal fun labelPreviewFont(density: Density, u: Dp, mm: Float): TextUnit = with(density) { (u * mm).toSp() }

/**
 * If the item has no API id, nothing happens. Otherwise the item is removed from the queue when
 * queued, or appended with a new job. Status is reset to Idle so that an earlier Sent or Failed
 * result is cleared.
 */
internal fun etiquettesToggle(onQueueChange: (List<LabelJob>) -> Unit, queuedIds: Set<Long>, queue: List<LabelJob>, previewIdState: MutableState<Long?>, statusState: MutableState<PrintStatus>, item: TigeEcrouItem) {
        val id = CcpuApi.apiIdOf(item) ?: return
        onQueueChange(
            if (id in queuedIds) queue.filterNot { it.idCCPU == id }
            else queue + LabelJob(item, id)
        )
        // The preview follows the toggled id even when the item was just removed.
        previewIdState.value = id // la pièce s'affiche en aperçu
        if (statusState.value != PrintStatus.Sending) statusState.value = PrintStatus.Idle
    }

internal fun etiquettesAdd(onQueueChange: (List<LabelJob>) -> Unit, queuedIds: Set<Long>, queue: List<LabelJob>, previewIdState: MutableState<Long?>, statusState: MutableState<PrintStatus>, item: TigeEcrouItem) {
        // AJOUTER = TOUJOURS +1, jamais de retrait ici.
        // Déjà en file ⇒ +1 (max 999), sinon on l'ajoute.
        val id = CcpuApi.apiIdOf(item) ?: return
        // For an item already queued, only its copy count rises. For example, 998 becomes 999 and
        // 999 stays at 999.
        onQueueChange(
            if (id in queuedIds)
                queue.map { if (it.idCCPU == id) it.copy(copies = (it.copies + 1).coerceAtMost(999)) else it }
            else queue + LabelJob(item, id)
        )

        // Status goes back to Idle as it does in the toggle action.
        previewIdState.value = id // la pièce ajoutée s'affiche en aperçu
        if (statusState.value != PrintStatus.Sending) statusState.value = PrintStatus.Idle
    }

/**
 * Sends the whole queue as one ZPL payload in a coroutine and reports the outcome through status.
 */
internal fun etiquettesPrint(queue: List<LabelJob>, scope: CoroutineScope, statusState: MutableState<PrintStatus>, printer: ZebraPrinterConfig, onQueueChange: (List<LabelJob>) -> Unit, totalLabels: Int, previewIdState: MutableState<Long?>) {
        // The Sending check stops a second tap from launching a parallel send.
        if (queue.isEmpty() || statusState.value == PrintStatus.Sending) return
        statusState.value = PrintStatus.Sending
        scope.launch {
            // The try is an expression, so each branch yields the final status.
            val result = try {
                sendRawToPrinter(
                    printer.host.trim(),
                    printer.port,
                    ZebraLabels.zpl(queue, printer.dpi)
                )
                // The queue and preview are cleared only after the send returns without throwing.
                // totalLabels is the value passed in when the call was made.
                onQueueChange(emptyList()) // envoi réussi → on vide la file
                previewIdState.value = null
                PrintStatus.Sent(totalLabels)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                // The error text falls back to the exception's class name, then to a fixed
                // message.
                PrintStatus.Failed(t.message ?: t::class.simpleName ?: "Erreur inconnue")
            }
            statusState.value = result
        }
    }

/**
 * Sets the copies of every entry whose idCCPU matches, clamped to 1..999. For example, 0 becomes 1
 * and 1200 becomes 999.
 */
internal fun queueCardSetCopies(onQueueChange: (List<LabelJob>) -> Unit, queue: List<LabelJob>, job: LabelJob, copies: Int) {
        onQueueChange(
            queue.map { if (it.idCCPU == job.idCCPU) it.copy(copies = copies.coerceIn(1, 999)) else it }
        )
    }
