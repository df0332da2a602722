/*
 * Printer network endpoint and resolution; dpi is what ZebraLabels.zpl expects. The launch
 * settings zebra.host and zebra.port, when set, replace the default endpoint (a stand-in, say).
 */
package com.quaneza.atelierpresto.printing

import com.quaneza.atelierpresto.zebraSetting

data class ZebraPrinterConfig(
    val host: String = zebraSetting("zebra.host", "ZEBRA_HOST") ?: "192.168.76.155",
    val port: Int = zebraSetting("zebra.port", "ZEBRA_PORT")?.toIntOrNull() ?: 9100,
    val dpi: Int = 203
)
