/*
 * Produces a single-page PDF with "PAS DE BL" in 64-point bold, centred horizontally by
 * subtracting its measured width from the page width.
 */
package com.quaneza.atelierpresto.printing

/** Page unique portant « PAS DE BL », centrée. */
object PasDeBlPdf {

    fun build(): ByteArray {
        val pdf = SimplePdf()
        pdf.newPage()
        val text = "PAS DE BL"
        val size = 64f
        pdf.text(
            (pdf.pageWidth - pdf.textWidth(text, size, bold = true)) / 2,
            pdf.pageHeight / 2,
            text, size, bold = true,
        )
        return pdf.build()
    }
}
