/*
 * Checks ZebraLabels.zpl, which turns label jobs into ZPL text for a given printer resolution. The
 * output holds one ^XA…^XZ format per job, joined by line breaks.
 */
package com.quaneza.atelierpresto.printing

import com.quaneza.atelierpresto.model.TigeEcrouItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ZebraLabelsTest {
    /**
     * Only the mark varies between labels; the delivery date is left empty.
     */
    private fun item(repere: String) = TigeEcrouItem(
        id = "ccpu-7", repere = repere, noCommande = "4512", dateCommande = "02/03/2026",
        dateLivraison = "", nuance = "8.8", diametre = "12", quantite = 40,
        noExpeditionBl = "", noCoulee = "", prixHtUnite = 0.0,
    )

    @Test
    fun `one format a job, copies and barcode of the CCPU id, markup blanked`() {
        val zpl = ZebraLabels.zpl(listOf(LabelJob(item("T12AAKG-LEV"), 7, copies = 3), LabelJob(item("E^16~AB"), 42, copies = 0)), 203)
        val formats = zpl.split("\n")
        assertEquals(2, formats.size)
        assertTrue(formats.all { it.startsWith("^XA") && it.endsWith("^XZ") })
        // At 203 dpi, width and length are 400 dots, which is 50 mm at 8 dots a millimetre.
        assertTrue(formats[0].contains("^PW400^LL400"))
        assertTrue(formats[0].contains("^FDT12AAKG-LEV^FS"))
        // The barcode carries the job's number, 7, not the mark; its 104-dot height is 13 mm at 8
        // dots a millimetre.
        assertTrue(formats[0].contains("^BCN,104,Y,N,N,A^FD7^FS"))
        assertTrue(formats[0].contains("^PQ3^XZ"))
        assertTrue(formats[0].contains("Livraison : -"))
        // A text field cannot start a ZPL command, and zero copies still prints one label.
        assertTrue(formats[1].contains("^FDE 16 AB^FS"))
        // Both ^ and ~ become spaces, so E^16~AB prints as E 16 AB.
        assertFalse(formats[1].contains("E^16"))
        assertTrue(formats[1].contains("^PQ1^XZ"))
    }

    @Test
    fun `300 dpi uses 12 dots a millimetre and wider modules`() {
        val zpl = ZebraLabels.zpl(listOf(LabelJob(item("T12AAKG-LEV"), 7)), 300)
        assertTrue(zpl.contains("^PW600^LL600"))
        // 600 dots is again 50 mm, and the barcode's 156 dots is again 13 mm, now at 12 dots a
        // millimetre, with modules widened to 3.
        assertTrue(zpl.contains("^BY3^BCN,156"))
    }
}
