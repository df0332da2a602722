/*
 * Compose helpers for a label-printing screen: each one wraps a body or content lambda in shared
 * styling. QueueCard and PrinterCard hold no state. Values come in from the caller, and edits go
 * back out through the callbacks.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.printing.LabelJob
import com.quaneza.atelierpresto.printing.ZebraPrinterConfig

/**
 * The queue and preview id are read only from the parameters, so the caller must store what
 * onQueueChange and onPreview return and pass it back for the card to update.
 */
@Composable
internal fun QueueCard(
    modifier: Modifier,
    queue: List<LabelJob>,
    totalLabels: Int,
    previewId: Long?,
    onPreview: (Long?) -> Unit,
    onQueueChange: (List<LabelJob>) -> Unit,
) {
    PrestoCard(modifier) {
        // totalLabels is the fourth parameter of QueueCard but is passed last here, so keep this
        // order in line with queueCardBody when editing.
        queueCardBody(queue, previewId, onPreview, onQueueChange, totalLabels)
    }
}

// Small round button showing a single symbol.
@Composable
internal fun StepButton(text: String, onClick: () -> Unit) {
    // Clip comes before background and clickable, so the fill and the press indication stay inside
    // the 28 dp circle.
    Box(
        modifier = Modifier
            .size(28.dp)
            .clip(CircleShape)
            .background(PrimarySoft)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Primary, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
    }
}

@Composable
internal fun PrinterCard(
    printer: ZebraPrinterConfig,
    onChange: (ZebraPrinterConfig) -> Unit,
    status: PrintStatus,
) {
    // Unlike QueueCard, this card fixes its own width and padding instead of taking a modifier
    // from the caller.
    PrestoCard(
        modifier = Modifier.fillMaxWidth(),
        padding = PaddingValues(18.dp),
    ) {
        printerCardBody(status, printer, onChange)
    }
}

@Composable
private fun StatusLine(content: @Composable RowScope.() -> Unit) {
    // The spacer and the row are two sibling children, so the parent layout decides how they
    // stack. In a column this puts a 12 dp gap above each status line.
    Spacer(Modifier.height(12.dp))
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}
