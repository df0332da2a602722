/*
 * Covers the sheets tab, its record dialog and the in-stock listing against the local API server:
 * editing and saving an existing sheet, filling a new one from an order line, keeping a saved
 * sheet's grade and thickness when a line is picked, and the save rules run directly through
 * ficheTolesDialogSave. UI steps wait for texts because loads and saves go through the API
 * asynchronously, and results are read back through CcpuApi to check what the server holds. The
 * listing test checks the generated PDF file's text with PDFBox.
 */
package com.quaneza.atelierpresto

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.model.ToleCategory
import com.quaneza.atelierpresto.model.ToleCertif
import com.quaneza.atelierpresto.model.ToleItem
import com.quaneza.atelierpresto.ui.ficheTolesDialogSave
import com.quaneza.stubs.CcpuApiStandIn
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import java.io.File

/** The sheets tab, its record and the sheet listing, against the API stand-in. */
class TolesScreensTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun demarrer() {
            if (System.getProperty("ccpu.api.url") == null) System.setProperty("ccpu.api.url", CcpuApiStandIn.start(0).url)
        }
    }

    @get:Rule
    val compose = createComposeRule()

    /**
     * Waits up to 15 s for a node with the text to appear.
     */
    private fun attendre(texte: String) = compose.waitUntil(15_000) { compose.onAllNodes(hasText(texte)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * The record dialog counts as closed once its Enregistrer button is gone.
     */
    private fun fermee() = compose.waitUntil(15_000) { compose.onAllNodes(hasText("Enregistrer")).fetchSemanticsNodes().isEmpty() }
    /**
     * A text field whose current content equals valeur, which lets the test find a field by its
     * value instead of its position.
     */
    private fun champ(valeur: String): SemanticsNodeInteraction = compose.onNode(hasSetTextAction() and hasText(valeur))

    @Test
    fun `a sheet of the site opens on a double click, is changed, saved and shown changed after the reload`() {
        compose.setContent { TolesScreen() }
        attendre("20A1-SR")
        compose.onNodeWithText("20A1-SR").performTouchInput { doubleClick() }
        attendre("OF-1123")
        champ("OF-1123").performTextReplacement("OF-2024")
        compose.onNodeWithText("Enregistrer").performClick()
        fermee()
        compose.onNodeWithText("OF-2024").assertExists()
        // Read back from the API, so the change is known to have reached the server and not only
        // the list on screen.
        val relue = runBlocking { CcpuApi.listToles(SiteImputation.SAINT_ROMAIN).single { it.repere == "20A1-SR" } }
        assertEquals("OF-2024", relue.noOrdre)
        // The record kept what the list does not carry.
        assertEquals(491.0, runBlocking { CcpuApi.certifTole(relue)!!.item.poidsPlaqueKg }, 0.0)
    }

    @Test
    fun `a new sheet is filled from an order line picked in the chooser and saved under its proposed mark`() {
        compose.setContent { TolesScreen() }
        attendre("20A1-SR")
        compose.onNodeWithText("Nouvelle tôle").performClick()
        attendre("Repère (proposé)")
        // In the sheet dialog the order number is the fifth editable field.
        compose.onAllNodes(hasSetTextAction())[4].performTextInput("19118")
        compose.onNodeWithContentDescription("Récupérer les infos de la commande").performClick()
        // Picking a line in the chooser fills the record; the mark it then proposes is waited for
        // before saving.
        attendre("Tôle 10CrMo9-10 10 x 2000 x 1000")
        compose.onNodeWithText("Tôle 10CrMo9-10 10 x 2000 x 1000").performClick()
        attendre("AL10A1-SR")
        compose.onNodeWithText("Enregistrer").performClick()
        fermee()
        val fiche = runBlocking {
            CcpuApi.certifTole(CcpuApi.listToles(SiteImputation.SAINT_ROMAIN).single { it.repere == "AL10A1-SR" })!!.item
        }
        // Grade, thickness, dimension, plate count, weight, prices and order date all come from
        // the picked line and the order.
        assertEquals(ToleCategory.ALLIER, fiche.nuance)
        assertEquals(10, fiche.epaisseur)
        assertEquals("2000 X 1000", fiche.dimension)
        assertEquals(2, fiche.nbrePlaques)
        assertEquals(314.0, fiche.poidsTotalCdeKg, 0.0)
        assertEquals(2579.62, fiche.prixHtTonnes, 0.0)
        assertEquals(3.354, fiche.prixVenteMinKg, 0.0)
        assertEquals("08/10/2026", fiche.dateCommande)
    }

    @Test
    fun `a line picked for a saved sheet keeps the sheet's grade and thickness`() {
        compose.setContent { TolesScreen() }
        attendre("20A1-SR")
        compose.onNodeWithText("20A1-SR").performTouchInput { doubleClick() }
        attendre("19137")
        // The order number field is found by its current value and replaced, keeping the rest of
        // the saved record.
        champ("19137").performTextReplacement("19118")
        compose.onNodeWithContentDescription("Récupérer les infos de la commande").performClick()
        attendre("Tôle 10CrMo9-10 10 x 2000 x 1000")
        compose.onNodeWithText("Tôle 10CrMo9-10 10 x 2000 x 1000").performClick()
        attendre("Ligne reprise : Tôle 10CrMo9-10 10 x 2000 x 1000")
        // The thickness field still shows the saved sheet's value after the line was taken.
        champ("20").assertExists()
    }

    @Test
    fun `a save is refused for a bad date or a taken mark, else sends the record with its grade's certificate PDFs`() = runBlocking {
        val tole = CcpuApi.listToles(SiteImputation.SAINT_ROMAIN).single { it.repere == "IN08A1-SR" }
        val pdf = "%PDF-1.4 inox".toByteArray()
        val dateLivraison = mutableStateOf("31/02/2026")
        val erreur = mutableStateOf<String?>(null)
        val enregistre = mutableListOf<ToleItem>()
        // Each call gives ficheTolesDialogSave a fresh scope and fresh field states, except
        // dateLivraison and erreur, which the test changes or reads between calls; the last lambda
        // records what CcpuApi.saveTole returns.
        suspend fun enregistrer(doublon: Boolean) = coroutineScope {
            val s = { v: String -> mutableStateOf(v) }
            // Makes a new true boolean state; the six flags passed with it all start set.
            val oui = { mutableStateOf(true) }
            ficheTolesDialogSave(
                tole, "IN08A1-SR", 5, 126.0, 630.0, doublon, this, mutableStateOf(false), s("02/11/2026"), dateLivraison, erreur,
                s("19149"), s("S88120"), s("OF-1130"), mutableStateOf(tole.site), mutableStateOf(tole.nuance), s("8"),
                s("2000 X 1000"), s(""), s("2 365"), s("3,075"), mutableStateOf(false), ToleCategory.INOX.certifs,
                oui(), oui(), oui(), oui(), oui(), oui(), { item, pdfs -> enregistre += CcpuApi.saveTole(item, pdfs) },
                mutableStateOf(mapOf(ToleCertif.INOX to pdf, ToleCertif.P265 to pdf)),
            )
        }
        enregistrer(doublon = false)
        // An impossible calendar date is refused with an error message.
        assertEquals("Date de livraison : date invalide (jj/mm/aaaa).", erreur.value)
        dateLivraison.value = "20/11/2026"
        enregistrer(doublon = true)
        assertEquals("Le repère IN08A1-SR existe déjà.", erreur.value)
        // Neither refused attempt reached the save lambda.
        assertTrue(enregistre.isEmpty())
        enregistrer(doublon = false)
        assertEquals(1, enregistre.size)
        val relue = CcpuApi.certifTole(tole)!!
        // Only the INOX PDF was stored: the P265 one is not among the INOX grade's certificates.
        assertEquals(setOf(ToleCertif.INOX), relue.pdfs.keys)
        assertArrayEquals(pdf, relue.pdfs[ToleCertif.INOX])
        assertEquals("20/11/2026", relue.item.dateLivraison)
    }

    @Test
    fun `the listing shows the in-stock sheets by grade and edits them as a PDF`() {
        // Deleted first, so exists() proves the PDF was written by this run.
        val listing = File(System.getProperty("java.io.tmpdir"), "atelier-presto-certifs/Listing_toles_SR.pdf").apply { delete() }
        compose.setContent { ListingTolesScreen() }
        attendre("Marseille")
        compose.onNodeWithText("Marseille").performClick()
        // The only Marseille sheet is out of stock.
        attendre("Aucune tôle en stock")
        compose.onNodeWithText("Saint Romain").performClick()
        attendre("20A1-SR")
        compose.onNodeWithText("Éditer le PDF").performClick()
        compose.waitUntil(15_000) { listing.exists() }
        // PDFBox extracts the text, which must contain the in-stock sheet's mark.
        Loader.loadPDF(listing).use { assertTrue(PDFTextStripper().getText(it).contains("20A1-SR")) }
    }
}
