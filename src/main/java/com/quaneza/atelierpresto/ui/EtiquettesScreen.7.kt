/*
 * Renders the body of the Zebra label printer's settings card (PrinterCard), which edits its
 * network address and print resolution and reports the progress of the latest print. The card keeps
 * no state of its own: every edit passes a copy of the config, with one field replaced, to the
 * caller's callback, and the caller must feed the new value back in for the change to appear.
 * StatusLine gives each non-idle print state the same boxed row under the form.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.printing.ZebraPrinterConfig

@Composable
internal fun ColumnScope.printerCardBody(status: PrintStatus, printer: ZebraPrinterConfig, onChange: (ZebraPrinterConfig) -> Unit) {
    CardTitle("Imprimante Zebra", AppIcons.Printer, StatusConformeText, MintSoft)
    Spacer(Modifier.height(12.dp))
    Row(verticalAlignment = Alignment.Bottom) {
        // Each keystroke sends a copy with only host changed, so the field shows the new text
        // only once the caller stores that copy and recomposes.
        FormField("Adresse IP", printer.host, { onHostChange(onChange, printer, it) }, Modifier.weight(1f))
        Spacer(Modifier.width(12.dp))
        Column {
            Text("Résolution", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = TextSecondary)
            Spacer(Modifier.height(6.dp))
            // Only 203 and 300 dpi are offered, each labelled by its number of dpi.
            SegmentedControl(listOf(203, 300), printer.dpi, ::dpiLabel, { onDpiChange(onChange, printer, it) })
        }
    }
    when (status) {
        // Idle adds no status box, so the card ends at the form row.
        PrintStatus.Idle -> {}
        PrintStatus.Sending -> StatusLine { SendingStatusLine(printer) }
        is PrintStatus.Sent -> StatusLine { SentStatusLine(status) }
        is PrintStatus.Failed -> StatusLine { FailedStatusLine(status) }
    }
}

@Composable
private fun StatusLine(content: @Composable RowScope.() -> Unit) {
    // The spacer sits outside the Row, so the gap falls in the caller's Column between the form
    // and the box.
    Spacer(Modifier.height(10.dp))
    // Clipping comes before background so the fill follows the rounded corners, and padding comes
    // last so it lies inside the border.
    Row(Modifier.clip(RoundedCornerShape(10.dp)).background(SurfaceCard).border(1.dp, Line, RoundedCornerShape(10.dp)).padding(10.dp), verticalAlignment = Alignment.CenterVertically, content = content)
}
