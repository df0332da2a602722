/*
 * Drives the rods and nuts screen against the local API server: a new lot is filled from an order
 * line, saved and printed, an order with no matching line offers its lines for picking, and the
 * certificate picker's PDF check is run directly. Each UI step waits for a text to appear, because
 * loading and saving go through the API asynchronously. Printing is observed by a loopback socket
 * that plays the label printer and records the raw bytes it receives.
 */
package com.quaneza.atelierpresto

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.model.NuanceTigeEcrou
import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.printing.ZebraPrinterConfig
import com.quaneza.atelierpresto.ui.CertifState
import com.quaneza.atelierpresto.ui.onPdfPicked
import com.quaneza.stubs.CcpuApiStandIn
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

/** The rods and nuts tab and its record, against the API stand-in; the label goes to a local listener. */
class TigesEcrousScreenTest {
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
     * Polls for up to 15 s until some node carries the text, the test's way of waiting out
     * asynchronous loads.
     */
    private fun attendre(texte: String) = compose.waitUntil(15_000) { compose.onAllNodes(hasText(texte)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun `a new lot is filled from its order line, saved under its proposed mark, then its label is printed`() {
        // Port 0 lets the system pick a free port on the loopback interface; a backlog of 1 is
        // enough for the single print job.
        val ecoute = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        var recu = ""
        // readBytes reads until the printer client closes the connection, so recu is complete only
        // after that close; join below makes the write visible to the test thread.
        val lecteur = thread { ecoute.accept().use { recu = it.getInputStream().readBytes().decodeToString() } }
        // The printer config points at the listener, so the label lands in recu instead of on a
        // device.
        compose.setContent { TigesEcrousScreen(ZebraPrinterConfig("127.0.0.1", ecoute.localPort)) }
        // An existing lot's mark shows that the list has loaded before a new record is opened.
        attendre("E08AM2H-SR")
        compose.onNodeWithText("Nouvelle fiche").performClick()
        attendre("Repère proposé")
        // A new nut lot: diameter, quantity, nuance / norm, then the order number.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("20")
        compose.onAllNodes(hasSetTextAction())[3].performTextInput("19141")
        compose.onNodeWithContentDescription("Récupérer les infos de la commande").performClick()
        attendre("Ligne reprise : Ecrou M20 ASTM A194-2H")
        // The proposed mark is recomputed once the order line has filled the fields, so waiting
        // for it confirms the line was taken.
        attendre("E20AA2H-SR")
        compose.onNodeWithText("Enregistrer").performClick()
        // The dialog is considered closed once no Enregistrer button remains.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Enregistrer")).fetchSemanticsNodes().isEmpty() }
        // single() fails unless exactly one lot carries the new mark, which also rules out a
        // duplicate save.
        val lot = runBlocking { CcpuApi.listTigesEcrous(SiteImputation.SAINT_ROMAIN).single { it.repere == "E20AA2H-SR" } }
        val fiche = runBlocking { CcpuApi.certifTigeEcrou(lot)!!.item }
        assertEquals(400, fiche.quantite)
        assertEquals(0.55, fiche.prixHtUnite, 0.0)
        assertEquals(NuanceTigeEcrou.H2, fiche.nuanceCode)
        assertEquals("29/10/2026", fiche.dateCommande)

        // A double click on the list row reopens the saved record, where the print button lives.
        compose.onNodeWithText("E20AA2H-SR").performTouchInput { doubleClick() }
        attendre("Imprimer l'étiquette")
        compose.onNodeWithText("Imprimer l'étiquette").performClick()
        attendre("Étiquette envoyée")
        lecteur.join(10_000)
        ecoute.close()
        // The label is expected as ZPL: a format start command and the mark as a field.
        assertTrue(recu.startsWith("^XA") && recu.contains("^FDE20AA2H-SR^FS"))
        // The label also carries the lot's API id as a field, so it matches whatever id the server
        // assigned.
        assertTrue(recu.contains("^FD${CcpuApi.apiIdOf(lot)}^FS"))
    }

    @Test
    fun `an order with no matching line offers its lines, and the picked line sets type, diameter and grade`() {
        // This test never prints, so the printer config is never used.
        compose.setContent { TigesEcrousScreen(ZebraPrinterConfig("127.0.0.1", 1)) }
        attendre("E08AM2H-SR")
        compose.onNodeWithText("Nouvelle fiche").performClick()
        attendre("Repère proposé")
        compose.onAllNodes(hasSetTextAction())[3].performTextInput("19130")
        compose.onNodeWithContentDescription("Récupérer les infos de la commande").performClick()
        // The order has no line matching the empty form, so its lines are offered; picking one
        // must set the mark and the grade text.
        attendre("Tige filetée M24 ASTM A193-B16 L=1000")
        compose.onNodeWithText("Tige filetée M24 ASTM A193-B16 L=1000").performClick()
        attendre("T24AAB16-SR")
        attendre("ASTM A193-B16")
    }

    @Test
    fun `a picked file is taken as the certificate only when it is a PDF`() = runBlocking {
        val erreur = mutableStateOf<String?>(null)
        val importe = mutableStateOf<ByteArray?>(null)
        val nom = mutableStateOf<String?>(null)
        val pdf = mutableStateOf<ByteArray?>(null)
        val etat = mutableStateOf(CertifState.NONE)
        val page = mutableStateOf<ImageBitmap?>(null)
        // coroutineScope returns only after anything launched in this scope has finished, so the
        // assertions see the final state; the .pdf name alone is not enough to pass the check.
        coroutineScope { onPdfPicked(this, erreur, importe, nom, pdf, etat, page, "texte".toByteArray(), "notes.pdf") }
        assertEquals("« notes.pdf » n'est pas un fichier PDF.", erreur.value)
        assertNull(importe.value)
        val octets = "%PDF-1.4".toByteArray()
        coroutineScope { onPdfPicked(this, erreur, importe, nom, pdf, etat, page, octets, "certif.pdf") }
        assertNull(erreur.value)
        assertEquals(CertifState.READY, etat.value)
        // Identity comparison: the picked array is stored as is in both states, not copied.
        assertTrue(importe.value === octets && pdf.value === octets)
        assertEquals("certif.pdf", nom.value)
    }
}
