/*
 * Draws parts of a label-printing screen: helpers that pass printer setting edits back through one
 * onChange callback, a dpi label, and three status rows (sending, sent, failed) laid out inside a
 * caller's Row. Each status row pairs a 14 dp spinner or icon with 12 sp text, separated by an 8
 * dp gap.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.printing.ZebraPrinterConfig

// Printer card callbacks: each one hands back a copy of the config with a single field changed.
internal fun onHostChange(onChange: (ZebraPrinterConfig) -> Unit, printer: ZebraPrinterConfig, host: String) {
    // copy builds a new config with every other field kept, so the caller gets a fresh value and
    // the passed-in printer is left as is.
    onChange(printer.copy(host = host))
}

/**
 * For example, 300 becomes "300 dpi".
 */
internal fun dpiLabel(dpi: Int) = "$dpi dpi"

internal fun onDpiChange(onChange: (ZebraPrinterConfig) -> Unit, printer: ZebraPrinterConfig, dpi: Int) {
    onChange(printer.copy(dpi = dpi))
}

@Composable
internal fun RowScope.SendingStatusLine(printer: ZebraPrinterConfig) {
    // With no progress value given, the indicator spins without end while sending lasts.
    CircularProgressIndicator(
        modifier = Modifier.size(14.dp),
        strokeWidth = 2.dp,
        color = primary,
        trackColor = primarySoft,
    )
    Spacer(Modifier.width(8.dp))
    Text(
        text = "Envoi à ${printer.host}…",
        color = textSecondary,
        fontSize = 12.sp,
    )
}

@Composable
internal fun RowScope.SentStatusLine(status: PrintStatus.Sent) {
    // The icon has no content description because the text beside it carries the meaning.
    Icon(
        imageVector = AppIcons.check,
        contentDescription = null,
        modifier = Modifier.size(14.dp),
        tint = statusConformeText,
    )
    Spacer(Modifier.width(8.dp))
    // Only a count above one adds the plural endings: 1 gives "1 étiquette envoyée", 3 gives "3
    // étiquettes envoyées", and 0 keeps the singular.
    Text(
        text = "${status.count} étiquette${if (status.count > 1) "s" else ""} envoyée${if (status.count > 1) "s" else ""} à l'imprimante.",
        color = statusConformeText,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
internal fun RowScope.FailedStatusLine(status: PrintStatus.Failed) {
    Icon(
        imageVector = AppIcons.alert,
        contentDescription = null,
        modifier = Modifier.size(14.dp),
        tint = danger,
    )
    Spacer(Modifier.width(8.dp))
    Text(
        text = "Impression impossible : ${status.message}",
        color = danger,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
