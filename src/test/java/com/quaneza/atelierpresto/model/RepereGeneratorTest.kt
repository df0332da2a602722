/*
 * Checks the marks RepereGenerator proposes. proposeTole reads existing sheet marks as plain
 * strings, and propose reads existing rod/nut lots. Each returns the next chrono for the key
 * asked, or null when no mark can be made.
 */
package com.quaneza.atelierpresto.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The mark proposed for a new sheet or rod/nut lot. */
class RepereGeneratorTest {
    /**
     * Only the mark matters here; the id is built from it and the other fields stay blank or zero.
     */
    private fun lot(repere: String) = TigeEcrouItem(
        id = "ccpu-$repere", repere = repere, noCommande = "", dateCommande = "", dateLivraison = "", nuance = "",
        diametre = "", quantite = 0, noExpeditionBl = "", noCoulee = "", prixHtUnite = 0.0,
    )

    @Test
    fun `sheet mark takes the next chrono of its grade, thickness and site`() {
        val existants = listOf("AL10A1-SR", "al10a3 sr", "AL10A9-MA", "IN10A5-SR", "AL100A7-SR")
        // al10a3 sr still counts despite case and spacing, while AL100 (thickness 100) and IN are
        // other keys, so A3 is followed by A4.
        assertEquals("AL10A4-SR", RepereGenerator.proposeTole(existants, ToleCategory.ALLIER, "10", SiteImputation.SAINT_ROMAIN)?.full)
        // The thickness is read from ' 10mm', and at this site A9 rolls over to B0.
        assertEquals("AL10B0-MA", RepereGenerator.proposeTole(existants, ToleCategory.ALLIER, " 10mm", SiteImputation.MARSEILLE)?.full)
        // MULTI_6 takes no prefix, the thickness is padded to two digits, and the first chrono is
        // A1.
        assertEquals("08A1-LY", RepereGenerator.proposeTole(existants, ToleCategory.MULTI_6, "8", SiteImputation.LYON)?.full)
        assertNull(RepereGenerator.proposeTole(existants, ToleCategory.PRE_MOULE, "8", SiteImputation.LYON))
        assertNull(RepereGenerator.proposeTole(existants, ToleCategory.INOX, "0", SiteImputation.LYON))
        // Z9 has no successor, so nothing is proposed.
        assertNull(RepereGenerator.proposeTole(listOf("IN06Z9-LY"), ToleCategory.INOX, "6", SiteImputation.LYON))
    }

    @Test
    fun `rod and nut mark counts per type, diameter, site and, for rods with nuts, length`() {
        val existants = listOf("T16AAB7-SR", "T16ABB7-SR", "T+E20-150AAB16-SR", "E08AA2H-MA").map(::lot)
        val sr = SiteImputation.SAINT_ROMAIN
        // Rod chronos use two letters: AA and AB exist, so AC comes next, and the M of M16 is
        // dropped.
        assertEquals("T16ACB7-SR", RepereGenerator.propose(existants, "TIGES", "M16", NuanceTigeEcrou.B7, sr)?.full)
        // The nut lot of the other site does not count, so this site starts at AA.
        assertEquals("E08AA2H-SR", RepereGenerator.propose(existants, "ECROUS", "8", NuanceTigeEcrou.H2, sr)?.full)
        assertEquals("E08AB2H-MA", RepereGenerator.propose(existants, "ECROUS", "08", NuanceTigeEcrou.H2, SiteImputation.MARSEILLE)?.full)
        assertNull(RepereGenerator.propose(existants, "TIGES_ECROUS", "20", NuanceTigeEcrou.B16, sr))
        // For rods with nuts the length, read from '150 mm', is part of the key: 150 already has
        // AA, while 200 has none.
        assertEquals("T+E20-150ABB16-SR", RepereGenerator.propose(existants, "TIGES_ECROUS", "20", NuanceTigeEcrou.B16, sr, "150 mm")?.full)
        assertEquals("T+E20-200AAB16-SR", RepereGenerator.propose(existants, "TIGES_ECROUS", "20", NuanceTigeEcrou.B16, sr, "200")?.full)
        assertNull(RepereGenerator.propose(existants, "TIGES", "M", NuanceTigeEcrou.B7, sr))
    }
}
