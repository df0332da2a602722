/*
 * Checks how order lines are read. LigneTole takes grade, thickness, dimension, plate weight and
 * price per tonne from a designation and a unit price. ToleItem.prixVenteMiniKg and
 * ficheTolesDialogMajPrixHtTonne turn a price per tonne into a minimum price per kg. LigneCommande
 * itself gives the rod or nut type, diameter and grade that correspondA and memeDiametre compare.
 */
package com.quaneza.atelierpresto.model

import androidx.compose.runtime.mutableStateOf
import com.quaneza.atelierpresto.ui.ficheTolesDialogMajPrixHtTonne
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** What an order line gives a record: sheet dimensions, weight and price per tonne, rod/nut type, diameter and grade. */
class LignesCommandeTest {
    /**
     * Only designation, reference and unit price vary; quantity is fixed at 2 and the
     * delivery-note and date fields stay empty.
     */
    private fun ligne(designation: String, ref: String = "", prix: Double = 0.0) =
        LigneCommande(designation, ref, quantite = 2, prixHtUnite = prix, noBl = "", dateCommande = "", dateLivraison = "")

    @Test
    fun `sheet line gives grade, thickness, dimension, plate weight and price per tonne`() {
        // The designation mixes x and ×, yet the expected dimension joins both sides with an
        // upper-case X, apart from the thickness 20.
        val tole = LigneTole(ligne("Tôle P265GH 20 x 2000 × 1000", "tac020", 628.0))
        assertEquals(ToleCategory.MULTI_6, tole.nuance)
        assertEquals(20, tole.epaisseur)
        assertEquals("2000 X 1000", tole.dimension)
        // Price per tonne is the unit price over the plate weight in tonnes: 628 / 0.314 = 2000.
        assertEquals(314.0, tole.poidsPlaqueKg!!, 0.0)
        assertEquals(2000.0, tole.prixHtTonne!!, 0.0)
        assertTrue(tole.correspondA(ToleCategory.MULTI_6, 20))
        assertFalse(tole.correspondA(ToleCategory.ALLIER, 20))
        // A match needs both grade and thickness, so a null thickness never matches.
        assertFalse(tole.correspondA(ToleCategory.MULTI_6, null))

        // The weight is written in tonnes with a decimal comma, so 250 / 0.5 = 500 per tonne; with
        // no sides in the designation the dimension stays null.
        val parPoids = LigneTole(ligne("Tôle 10CrMo9-10 poids : 0,5 T", "TAL6", 250.0))
        assertEquals(ToleCategory.ALLIER, parPoids.nuance)
        assertEquals(500.0, parPoids.prixHtTonne!!, 0.0)
        assertNull(parPoids.dimension)

        val autre = LigneTole(ligne("Frais de port", "PORT", 85.0))
        assertNull(autre.nuance)
        assertNull(autre.prixHtTonne)
    }

    @Test
    fun `minimum selling price per kg is the price per tonne times 1,3 rounded to the euro per tonne`() {
        // 850 × 1.3 = 1105 per tonne, so 1.105 per kg; 1201 × 1.3 = 1561.3 rounds to 1561, so
        // 1.561.
        assertEquals(1.105, ToleItem.prixVenteMiniKg(850.0), 1e-9)
        assertEquals(1.561, ToleItem.prixVenteMiniKg(1201.0), 1e-9)
        val prixTonne = mutableStateOf("")
        val prixKg = mutableStateOf("ancien")
        // The typed text is kept unchanged and read with a space as thousands separator and a
        // comma as decimal mark: 2500 × 1.3 = 3250, written back per kg with three decimals.
        ficheTolesDialogMajPrixHtTonne(prixTonne, prixKg, "2 500,00")
        assertEquals("2 500,00", prixTonne.value)
        assertEquals("3,250", prixKg.value)
        // Text that does not parse clears the per-kg field.
        ficheTolesDialogMajPrixHtTonne(prixTonne, prixKg, "2 5x")
        assertEquals("", prixKg.value)
    }

    @Test
    fun `rod and nut line matches on type, diameter without leading zeros and grade`() {
        val ecrou = ligne("Ecrou M20 ASTM A194-2H")
        assertEquals("ECROUS", ecrou.type)
        // Diameters are compared without leading zeros, so 020 matches the 20 of M20, but the
        // grade must match as well.
        assertTrue(ecrou.correspondA("ECROUS", "020", NuanceTigeEcrou.H2))
        assertFalse(ecrou.correspondA("ECROUS", "20", NuanceTigeEcrou.L7))
        val tige = ligne("DECOUPE TIGE M 012 ASTM A193-B7 L=1000")
        assertEquals("12", tige.diametre)
        assertEquals(NuanceTigeEcrou.B7, tige.nuance)
        assertTrue(ligne("Tige filetée M24 B80").memeDiametre("TIGES", "24"))
        // memeDiametre ignores the grade, and B80 is read as no grade at all.
        assertNull(ligne("Tige filetée M24 B80").nuance)
        assertEquals(NuanceTigeEcrou.GRADE_8, ligne("Ecrou M24 ASTM A194-8").nuance)
        assertNull(ligne("Rondelle M12").type)
    }
}
