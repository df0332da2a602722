/*
 * Printer network endpoint and resolution; dpi is what ZebraLabels.zpl expects.
 */
package com.quaneza.atelierpresto.printing

data class ZebraPrinterConfig(
    val host: String = "192.168.76.155",
    val port: Int = 9100,
    val dpi: Int = 203
)
