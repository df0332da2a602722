package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.model.TigeEcrouItem
import com.quaneza.atelierpresto.printing.LabelJob
import com.quaneza.atelierpresto.printing.ZebraLabels
import com.quaneza.atelierpresto.printing.ZebraPrinterConfig
import com.quaneza.stubs.CcpuApiStandIn
import com.quaneza.stubs.ZebraStandIn
import java.net.ServerSocket
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test

/** The labels tab as App joins it: the caller holds the queue and the printer, the screen edits them. */
class EtiquettesScreenTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun api() {
            // The screen reaches CcpuApi (apiIdOf), which reads its server setting once: this machine's stand-in.
            if (System.getProperty("ccpu.api.url") == null) System.setProperty("ccpu.api.url", CcpuApiStandIn.start(0).url)
        }
    }

    @get:Rule
    val compose = createComposeRule()

    /**
     * Only the id, repère, order date and quantity vary; the order number, grade and diameter are
     * shared and the other fields are empty or zero.
     */
    private fun item(id: String, repere: String, date: String, quantite: Int) = TigeEcrouItem(
        id = id, repere = repere, noCommande = "19130", dateCommande = date, dateLivraison = "",
        nuance = "B7", diametre = "16", quantite = quantite, noExpeditionBl = "", noCoulee = "", prixHtUnite = 0.0,
    )

    /**
     * The assertions expect an id of the form ccpu-N to be queued under N, so a is 11 and b is 12.
     */
    private val a = item("ccpu-11", "T16AAB7-SR", "01/02/2026", 40)
    private val b = item("ccpu-12", "E08AM2H-SR", "03/04/2026", 1000)
    /**
     * Its te- id is the record the screen reports as not saved, so it can never join the queue.
     */
    private val sansId = item("te-1", "T20-NEUF", "05/06/2026", 8)
    /**
     * Belongs to another site than the SAINT_ROMAIN given to the screen, so "Tout ajouter" leaves
     * it out.
     */
    private val autreSite = item("ccpu-13", "T+E20-MA", "07/08/2026", 80).copy(site = SiteImputation.MARSEILLE)

    /**
     * Compose state, so a value set by the test (as in the 999-copy step) recomposes the screen,
     * and the callbacks passed to the screen write into these same fields.
     */
    private var queue by mutableStateOf(emptyList<LabelJob>())
    private var printer by mutableStateOf(ZebraPrinterConfig())

    private fun screen() = compose.setContent {
        EtiquettesScreen(listOf(sansId, a, b, autreSite), false, SiteImputation.SAINT_ROMAIN, {}, queue, { queue = it }, printer) { printer = it }
    }

    /**
     * Rows are found by their order-date line, with the delivery date shown as a dash because
     * dateLivraison is empty, so each item needs its own dateCommande.
     */
    private fun row(item: TigeEcrouItem) = compose.onNodeWithText("Cde ${item.dateCommande} · Livr. —")

    /** A click on a row that also takes double clicks counts once the double-click delay is over. */
    private fun clickRow(item: TigeEcrouItem) {
        row(item).performClick()
        compose.mainClock.advanceTimeBy(1_000)
    }

    /**
     * The queue as (CCPU id, copies) pairs, in queue order.
     */
    private fun copies() = queue.map { it.idCCPU to it.copies }

    @Test
    fun `click toggles, double click adds a copy up to 999, add all, copies kept in 1 to 999, remove`() {
        screen()
        // A first click on a record that is not queued adds it with one copy.
        clickRow(a)
        assertEquals(listOf(11L to 1), copies())
        // The chosen record is previewed.
        compose.onNodeWithText("Quantité : 40 pcs").assertExists()
        clickRow(a)
        assertEquals(emptyList<Pair<Long, Int>>(), copies())
        // A record the API has not saved has no CCPU id to print and can't be picked.
        compose.onNodeWithText("Fiche non enregistrée : pas d'idCCPU").performClick()
        compose.mainClock.advanceTimeBy(1_000)
        assertEquals(emptyList<Pair<Long, Int>>(), copies())

        // From an empty queue, two double clicks end at 2 copies.
        row(a).performTouchInput { doubleClick() }
        compose.waitForIdle()
        row(a).performTouchInput { doubleClick() }
        compose.waitForIdle()
        assertEquals(listOf(11L to 2), copies())
        // Only the site's records with an id that are not queued yet join.
        compose.onNodeWithText("Tout ajouter").performClick()
        compose.waitForIdle()
        assertEquals(listOf(11L to 2, 12L to 1), copies())

        // Index 1 is the second queued job's "+", which is b, since the buttons follow queue
        // order.
        compose.onAllNodesWithText("+")[1].performClick()
        compose.waitForIdle()
        assertEquals(listOf(11L to 2, 12L to 2), copies())
        // Two "−" on b at 2 go to 1 and then stay at 1, the lowest count kept.
        repeat(2) { compose.onAllNodesWithText("−")[1].performClick(); compose.waitForIdle() }
        assertEquals(listOf(11L to 2, 12L to 1), copies())

        // Sets a at the 999 cap directly; a LabelJob given no copy count holds 1, as the next
        // assertion shows for b.
        queue = listOf(LabelJob(a, 11, copies = 999), LabelJob(b, 12))
        compose.waitForIdle()
        row(a).performTouchInput { doubleClick() }
        compose.waitForIdle()
        assertEquals(listOf(11L to 999, 12L to 1), copies())
        compose.onAllNodesWithText("+")[0].performClick()
        compose.waitForIdle()
        assertEquals(listOf(11L to 999, 12L to 1), copies())

        // The first "Retirer" removes the first queued job, a.
        compose.onAllNodesWithContentDescription("Retirer")[0].performClick()
        compose.waitForIdle()
        assertEquals(listOf(12L to 1), copies())
    }

    @Test
    fun `the queue prints as one ZPL job at the host and dpi set in the printer card, or shows why it failed`() {
        // Writes each job it receives into the temporary directory, which travaux() reads back.
        val zebra = ZebraStandIn.start(0, Files.createTempDirectory("zebra").toFile())
        try {
            val jobs = listOf(LabelJob(a, 11, copies = 2), LabelJob(b, 12))
            queue = jobs
            printer = ZebraPrinterConfig(host = "localhost", port = zebra.port, dpi = 300)
            screen()
            // The host field is edited on screen, and the assertion after printing checks that the
            // edit reached printer through its callback.
            compose.onNode(hasText("localhost") and hasSetTextAction()).performTextReplacement("127.0.0.1")
            compose.onNodeWithText("203 dpi").performScrollTo().performClick()
            // The button counts copies, not jobs: 2 of a plus 1 of b make 3.
            compose.onNodeWithText("Imprimer 3 étiquettes").performScrollTo().performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("3 étiquettes envoyées à l'imprimante.").fetchSemanticsNodes().isNotEmpty() }
            assertEquals(ZebraPrinterConfig("127.0.0.1", zebra.port, 203), printer)
            assertEquals(listOf(ZebraLabels.zpl(jobs, 203)), zebra.travaux().map { it.readText() })
            assertTrue(queue.isEmpty())

            // A printer that does not answer: the queue stays and the card says why.
            val closed = ServerSocket(0).use { it.localPort }
            queue = jobs
            printer = printer.copy(port = closed)
            compose.waitForIdle()
            compose.onNodeWithText("Imprimer 3 étiquettes").performScrollTo().performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Impression impossible", substring = true).fetchSemanticsNodes().isNotEmpty() }
            assertEquals(jobs, queue)
            // Still only the job of the first print: the failed attempt wrote nothing.
            assertEquals(1, zebra.travaux().size)
        } finally {
            zebra.stop()
        }
    }

    @Test
    fun `a record picked or added while the queue is being sent leaves the status at Sending, so print starts no second send`() {
        val status = mutableStateOf<PrintStatus>(PrintStatus.Sending)
        // Both helpers are called outside any composition, with the status already Sending; the
        // assertion checks that neither sets it back.
        etiquettesToggle({ queue = it }, emptySet(), queue, mutableStateOf(null), status, a)
        etiquettesAdd({ queue = it }, setOf(11L), queue, mutableStateOf(null), status, a)
        assertEquals(PrintStatus.Sending, status.value)
    }
}
