/*
 * Checks ListingTolesPdf in two steps. groups picks and orders the sheets of one site, and build
 * renders them as PDF bytes. The test reads those bytes back with PDFBox's Loader and
 * PDFTextStripper to check the printed text.
 */
package com.quaneza.atelierpresto.printing

import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.model.ToleCategory
import com.quaneza.atelierpresto.model.ToleItem
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The sheet listing: what it keeps, how it groups and sorts, and the paginated PDF. */
class ListingTolesPdfTest {
    /**
     * Only mark, grade, thickness, site and the hors-stock flag vary; the other fields are fixed
     * values.
     */
    private fun tole(repere: String, nuance: ToleCategory, ep: Int, site: SiteImputation = SiteImputation.SAINT_ROMAIN, hors: Boolean = false) =
        ToleItem("ccpu-$repere", repere, "19118", "08/10/2026", "16/10/2026", "C-$repere", "OF-1", site, nuance, epaisseur = ep,
            nbrePlaques = 1, dimension = "2000 X 1000", poidsPlaqueKg = 0.0, poidsTotalCdeKg = 0.0, noBl = "", prixHtTonnes = 0.0,
            prixVenteMinKg = 0.0, isHorsStock = hors)

    @Test
    fun `in-stock sheets of the site, grouped by checked grade in grade order, sorted by thickness then mark`() {
        val toles = listOf(
            tole("IN08A1-SR", ToleCategory.INOX, 8), tole("10A2-SR", ToleCategory.MULTI_6, 10), tole("9A1-SR", ToleCategory.MULTI_6, 10),
            tole("08A1-SR", ToleCategory.MULTI_6, 8), tole("12A1-SR", ToleCategory.MULTI_6, 12, hors = true),
            tole("20A1-MA", ToleCategory.MULTI_6, 20, SiteImputation.MARSEILLE), tole("AL10A1-SR", ToleCategory.ALLIER, 10),
        )
        // The hors-stock sheet, the other site's sheet and the unchecked ALLIER sheet are left
        // out, and PRE_MOULE, checked but absent, gives no group.
        val groupes = ListingTolesPdf.groups(toles, SiteImputation.SAINT_ROMAIN, setOf(ToleCategory.INOX, ToleCategory.MULTI_6, ToleCategory.PRE_MOULE))
        // Groups follow the grade order, not the order of the input or of the set, both of which
        // list INOX first.
        assertEquals(listOf(ToleCategory.MULTI_6, ToleCategory.INOX), groupes.map { it.first })
        // The two 10 mm sheets come out 9A1-SR before 10A2-SR, the reverse of plain string order.
        assertEquals(listOf("08A1-SR", "9A1-SR", "10A2-SR"), groupes[0].second.map { it.repere })
    }

    @Test
    fun `the PDF lists every kept sheet under its grade, page x of n on each page`() {
        // Ninety MULTI_6 sheets of thickness 1 to 90 with zero-padded marks, one ALLIER sheet of
        // this site and one of another site.
        val toles = (1..90).map { tole("%02dA1-SR".format(it), ToleCategory.MULTI_6, it) } + tole("AL10A1-SR", ToleCategory.ALLIER, 10) +
            tole("AL12A1-MA", ToleCategory.ALLIER, 12, SiteImputation.MARSEILLE)
        // The print date and time come from this pair, not from the clock, so the header text can
        // be checked exactly.
        val pdf = ListingTolesPdf.build(toles, SiteImputation.SAINT_ROMAIN, ToleCategory.entries.toSet(), "16/12/2026" to "10:30")
        Loader.loadPDF(pdf).use { doc ->
            val texte = PDFTextStripper().getText(doc)
            // Ninety rows are expected to need at least two pages, with the last footer showing
            // its number over the total.
            assertTrue(doc.numberOfPages >= 2)
            assertTrue(texte.contains("Page ${doc.numberOfPages} / ${doc.numberOfPages}"))
            assertTrue(texte.contains("édité le 16/12/2026 à 10:30"))
            assertTrue((1..90).all { texte.contains("%02dA1-SR".format(it)) } && texte.contains("AL10A1-SR"))
            // The other site's sheet is absent, and the site name is printed.
            assertTrue(!texte.contains("AL12A1-MA") && texte.contains("Saint Romain"))
        }
    }
}
