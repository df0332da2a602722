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
private fun Barcode(data: String, mm: Dp, modifier: Modifier) {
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
        val density = LocalDensity.current
        // This is the dp per millimetre of label. With a maxWidth of 250 dp and a ROLL_WIDTH_MM of
        // 50, u is 5 dp, so at(2f, 2f) offsets by 10 dp.
        val u = maxWidth / ROLL_WIDTH_MM   // dp par mm
        // Every element is positioned absolutely from its millimetre origin, not by row or column
        // layout.
        fun at(x: Float, y: Float): Modifier = Modifier.offset(u * x, u * y)
        // Text sizes are given in millimetres and converted to sp through the current density, so
        // the text scales with the preview.
        fun font(mm: Float): TextUnit = with(density) { (u * mm).toSp() }
        // The local val allows the smart cast after the null check.
        val j = job
        if (j == null) {
            Text("Étiquette 50 × 25 mm — ajoutez une pièce pour l'aperçu",
                color = inkMuted, style = MaterialTheme.typography.bodySmall,
                modifier = at(2f, 2f).then(Modifier.width(u * 40f)),
                textAlign = TextAlign.Center)
            // This early return leaves only the hint text in the box.
            return@BoxWithConstraints
        }

        // LIGNE 1 — Ref CCPU (très gros) ‖ recto/verso (badge inversé)
        Text(j.refCcpu, style = displayStyle.copy(fontSize = font(RL1)),
            color = accent, modifier = at(RL1X, RL1Y - RL1F * 0.4f), maxLines = 1,
            overflow = TextOverflow.Ellipsis)
        // The inverted badge is 8.5 × 4.5 mm and holds the side text, drawn in the surface colour
        // on ink.
        Box(Modifier.height(u * 4.5f).width(u * 8.5f).clip(RoundedCornerShape(1.dp))
            .background(ink).then(at(RSX, RSY)), contentAlignment = Alignment.Center) {
            Text(sideLabel(j.side), fontSize = font(RSF), color = surface,
                maxLines = 1, fontWeight = FontWeight.Bold)
        }

        // LIGNE 2 — famille + n° | n° bouteille ACTUEL de la tige
        Text("Fam. ${j.numeroFamillePret}  ${j.typeObjetEtiquette} n°${j.numeroEtiquette}",
            style = bodyStyle.copy(fontSize = font(RL2)), color = ink,
            modifier = at(RL2X, RL2Y - RL2F * 0.4f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        // When there is no current bottle number a dash is shown, right-aligned on the same row as
        // the family line.
        Text(j.numeroBouteilleCourant ?: "—",
            style = bodyStyle.copy(fontSize = font(RL2) * 0.95f), color = ink,
            modifier = at(RBX, RL2Y - RL2F * 0.4f), maxLines = 1, textAlign = TextAlign.End)

        // Ligne de séparation
        Box(Modifier.height(1.dp).width(u * (ZX1 - ZX0)).background(line).then(at(ZX0, SEP1Y)))

        // LIGNE 3 — fournisseur / contact
        Text(j.fournisseurNom, style = bodyStyle.copy(fontSize = font(RL3)), color = ink,
            modifier = at(RL3X, RL3Y - RL3F * 0.4f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The contact sits on the supplier's row in the secondary colour. Each value is truncated
        // with an ellipsis.
        Text(j.fournisseurContact, style = bodyStyle.copy(fontSize = font(RL3)), color = sub,
            modifier = at(RIX, RL3Y - RL3F * 0.4f), maxLines = 1, overflow = TextOverflow.Ellipsis)

        // Ligne de séparation
        Box(Modifier.height(1.dp).width(u * (ZX1 - ZX0)).background(line).then(at(ZX0, SEP2Y)))

        // LIGNE 4 — description tige (1 à 2 lignes)
        Text(j.description, style = bodyStyle.copy(fontSize = font(RD)), color = ink,
            modifier = at(RDX, RDY), maxLines = 2, overflow = TextOverflow.Ellipsis)

        // LIGNE 5 — BARCODE (moitié gauche) ‖ prix (verticalement centré)
        Barcode(j.idCCPU.toString(), u, at(BX, BY).then(Modifier.height(u * BH).width(u * (NX - BX))))

        // Séparation verticale
        Box(Modifier.width(1.dp).height(u * (HY1 - HY0)).background(line).then(at(VX, HY0)))
        // Ligne horizontale sous le prix
        Box(Modifier.height(1.dp).width(u * (VX - ZX0)).background(line).then(at(ZX0, HY1)))

        // Prix HT
        Text(j.prixHT, style = displayStyle.copy(fontSize = font(RP)), color = ink,
            modifier = at(RPX, RPY - RPF), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * If the item has no API id, nothing happens. Otherwise the item is removed from the queue when
 * queued, or appended with a new job. Status is reset to Idle so that an earlier Sent or Failed
 * result is cleared.
 */
internal fun EtiquettesScreenToggle(onQueueChange: (List<LabelJob>) -> Unit, queuedIds: Set<Long>, queue: List<LabelJob>, previewId: MutableState<Long?>, status: MutableState<PrintStatus>, item: TigeEcrouItem) {
        val id = CcpuApi.apiIdOf(item) ?: return
        onQueueChange(
            if (id in queuedIds) queue.filterNot { it.idCCPU == id }
            else queue + LabelJob(item, id)
        )
        // The preview follows the toggled id even when the item was just removed.
        previewId.value = id // la pièce s'affiche en aperçu
        status.value = PrintStatus.Idle
    }

internal fun EtiquettesScreenAdd(onQueueChange: (List<LabelJob>) -> Unit, queuedIds: Set<Long>, queue: List<LabelJob>, previewId: MutableState<Long?>, status: MutableState<PrintStatus>, item: TigeEcrouItem) {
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
        previewId.value = id // la pièce ajoutée s'affiche en aperçu
        status.value = PrintStatus.Idle
    }

/**
 * Sends the whole queue as one ZPL payload in a coroutine and reports the outcome through status.
 */
internal fun EtiquettesScreenPrint(queue: List<LabelJob>, scope: CoroutineScope, status: MutableState<PrintStatus>, printer: ZebraPrinterConfig, onQueueChange: (List<LabelJob>) -> Unit, totalLabels: Int, previewId: MutableState<Long?>) {
        // The Sending check stops a second tap from launching a parallel send.
        if (queue.isEmpty() || status.value == PrintStatus.Sending) return
        status.value = PrintStatus.Sending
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
                previewId.value = null
                PrintStatus.Sent(totalLabels)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                // The error text falls back to the exception's class name, then to a fixed
                // message.
                PrintStatus.Failed(t.message ?: t::class.simpleName ?: "Erreur inconnue")
            }
            status.value = result
        }
    }

/**
 * Sets the copies of every entry whose idCCPU matches, clamped to 1..999. For example, 0 becomes 1
 * and 1200 becomes 999.
 */
private fun QueueCardSetCopies(onQueueChange: (List<LabelJob>) -> Unit, queue: List<LabelJob>, job: LabelJob, copies: Int) {
        onQueueChange(
            queue.map { if (it.idCCPU == job.idCCPU) it.copy(copies = copies.coerceIn(1, 999)) else it }
        )
    }
