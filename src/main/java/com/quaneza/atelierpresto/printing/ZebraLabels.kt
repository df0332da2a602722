/*
 * Builds ZPL text for square 50 mm labels, one ^XA…^XZ format per job joined by newlines, with
 * fixed text fields and a centred barcode of idCCPU scaled by dpi.
 */
package com.quaneza.atelierpresto.printing

import com.quaneza.atelierpresto.model.TigeEcrouItem
import kotlin.math.roundToInt

object ZebraLabels {
    const val SIZE_MM = 50

    fun zpl(jobs: List<LabelJob>, dpi: Int): String =
        jobs.joinToString("\n") { label(it, dpi) }

    private fun label(job: LabelJob, dpi: Int): String {
        // Dots per millimetre: 12 from 300 dpi up, else 8, so 50 mm is 400 dots at 203 dpi.
        val mm = if (dpi >= 300) 12 else 8
        // Converts millimetres to printer dots
        fun mm(value: Double) = (value * mm).roundToInt()
        val item: TigeEcrouItem = job.item
        val code = job.idCCPU.toString()
        val moduleW = if (dpi >= 300) 3 else 2
        val barcodeW = Code128.widths(code).sum() * moduleW
        // At 8 dots/mm, 100 modules and moduleW 2: (400 - 200) / 2 = 100; an over-wide barcode
        // pins to 0.
        val barcodeX = ((mm(SIZE_MM.toDouble()) - barcodeW) / 2).coerceAtLeast(0)
        return buildString {
            append("^XA^CI28")
            append("^PW${mm(SIZE_MM.toDouble())}^LL${mm(SIZE_MM.toDouble())}^LH0,0")
            append("^FO${mm(2.0)},${mm(3.0)}^A0N,${mm(6.0)},${mm(5.5)}^FB${mm(46.0)},1,0,C^FD${clean(item.repere)}^FS")
            append("^FO${mm(3.0)},${mm(10.5)}^GB${mm(44.0)},${mm(0.3).coerceAtLeast(2)},${mm(0.3).coerceAtLeast(2)}^FS")
            append("^FO${mm(3.0)},${mm(13.0)}^A0N,${mm(3.6)},${mm(3.4)}^FDCde : ${clean(item.dateCommande.ifBlank { "-" })}^FS")
            // Shares the order-date origin but right-aligns within 44 mm, putting both on one row.
            append("^FO${mm(3.0)},${mm(13.0)}^A0N,${mm(3.6)},${mm(3.4)}^FB${mm(44.0)},1,0,R^FDN° ${clean(item.noCommande.ifBlank { "-" })}^FS")
            append("^FO${mm(3.0)},${mm(17.5)}^A0N,${mm(3.6)},${mm(3.4)}^FDLivraison : ${clean(item.dateLivraison.ifBlank { "-" })}^FS")
            append("^FO${mm(3.0)},${mm(22.0)}^A0N,${mm(4.4)},${mm(4.2)}^FDQuantité : ${item.quantite} pcs^FS")
            append("^FO${barcodeX},${mm(28.5)}^BY$moduleW^BCN,${mm(13.0)},Y,N,N,A^FD$code^FS")
            // Zero or negative copies still print one label.
            append("^PQ${job.copies.coerceAtLeast(1)}")
            append("^XZ")
        }
    }

    /**
     * Blanks ^ and ~, which start ZPL commands, so text cannot break out of its field.
     */
    private fun clean(value: String): String =
        value.trim().replace('^', ' ').replace('~', ' ')
}
