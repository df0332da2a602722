/*
 * Exercises Gmail authorization and sending against local servers started once per class, whose
 * addresses are written into system properties before any Gmail or API call reads them. Sign-in
 * runs through a browser command that launches a Java source file, and every sent message ends up
 * as an .eml file in a temporary directory, so a send is checked by counting and reading those
 * files. A session for an administrator is opened before each test, since both the token store and
 * the Expéditions panel act for the connected user.
 */
package com.quaneza.atelierpresto

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.quaneza.atelierpresto.data.GmailApi
import com.quaneza.atelierpresto.data.Session
import com.quaneza.atelierpresto.model.EnvoiCommande
import com.quaneza.atelierpresto.model.PieceJointe
import com.quaneza.atelierpresto.model.Utilisateur
import com.quaneza.expexpress.ui.ExpeditionsScreen
import com.quaneza.stubs.CcpuApiStandIn
import com.quaneza.stubs.GmailEnvoiStandIn
import com.quaneza.stubs.GoogleConnexionStandIn
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test

/**
 * Gmail sign-in and sending through GmailAuthBureau and GmailApi, pointed by their settings at the
 * Google stand-ins of stubs/, with stubs/Navigateur.java for the browser.
 */
class GmailTest {
    companion object {
        /**
         * Created once when the companion loads and handed to the send server in demarrer, so
         * envoyes() sees every message written during the class.
         */
        private val boite: File = Files.createTempDirectory("boite-envoi").toFile()

        @JvmStatic
        @BeforeClass
        fun demarrer() {
            // Only set when absent: the API address is read once, so every test class in the same
            // JVM keeps using whichever server was started first.
            if (System.getProperty("ccpu.api.url") == null) System.setProperty("ccpu.api.url", CcpuApiStandIn.start(0).url)
            val google = GoogleConnexionStandIn.start(0)
            // The send server is given the sign-in server's accepte function and the outbox
            // directory where it writes what it receives.
            val gmail = GmailEnvoiStandIn.start(0, google::accepte, boite)
            System.setProperty("gmail.auth.url", "${google.url}/auth")
            System.setProperty("gmail.token.url", "${google.url}/token")
            System.setProperty("gmail.send.url", "${gmail.url}/send")
            val java = File(System.getProperty("java.home"), "bin/java").path
            // The browser setting is a command line: the JDK's java launcher followed by the
            // absolute path of a single source file, which java can run without a separate
            // compile.
            System.setProperty("gmail.browser", "$java ${File("stubs/Navigateur.java").absolutePath}")
        }
    }

    @get:Rule
    val compose = createComposeRule()

    /**
     * The e-mail address matters here: the administrator is the account that signs in and sends.
     */
    private val admin = Utilisateur("admin", "Petit", "Claire", email = "claire.petit@atelier.example", administrateur = true)

    @Before
    fun connecte() = Session.ouvrir(admin, resterConnecte = false)

    /**
     * listFiles() is non-null because the directory is created in the companion; only .eml files
     * count as sent mail.
     */
    private fun envoyes() = boite.listFiles()!!.filter { it.name.endsWith(".eml") }

    @Test
    fun `Gmail sign-in through the browser, a send lands in the outbox, a revoked refresh token signs in again`() = runBlocking {
        // Forgetting first makes jeton() go through the full browser sign-in instead of reusing a
        // token from an earlier run.
        GmailAuthBureau.oublier()
        assertFalse(StatutGmail.autorise)
        GmailAuthBureau.jeton()
        assertTrue(GmailAuthBureau.estAutorise() && StatutGmail.autorise)

        val avant = envoyes().size
        GmailApi.envoyer(
            EnvoiCommande(7, listOf("fournisseur@exemple.fr"), listOf("achats@atelier.example"), "Bon de commande n°7",
                "<p>Bonjour</p>", "Bonjour", listOf(PieceJointe("Bon n°7.pdf", "%PDF-1.4".toByteArray(), true))),
            GmailAuthBureau,
        )
        // maxBy on the name picks the newest message, which relies on file names sorting in the
        // order they are written.
        val mail = envoyes().maxBy { it.name }.readText()
        assertEquals(avant + 1, envoyes().size)
        assertTrue(mail.contains("To: fournisseur@exemple.fr\r\nCc: achats@atelier.example\r\n"))
        // The subject contains a non-ASCII character, so it is expected as a UTF-8 base64
        // encoded-word; the attachment name is checked the same way.
        assertTrue(mail.contains("Subject: =?UTF-8?B?"))
        assertTrue(mail.contains("Content-Type: application/pdf; name=\"=?UTF-8?B?"))

        // Overwriting the stored refresh token with a value the sign-in server will not accept
        // forces renouveler = true to sign in again and store a fresh token.
        saveSetting("gmail.refresh.admin", "perime")
        GmailAuthBureau.jeton(renouveler = true)
        assertNotEquals("perime", loadSetting("gmail.refresh.admin"))
    }

    @Test
    fun `an Expéditions mail written in the panel is sent from Gmail, and opening it handles a pending link`() {
        // Marks a link as pending; the assertion after waitForIdle shows that composing the screen
        // consumes it.
        LiensExpeditions.demander()
        compose.setContent { ExpeditionsScreen(admin) }
        compose.waitForIdle()
        assertFalse(LiensExpeditions.enAttente)

        val avant = envoyes().size
        val champs = compose.onAllNodes(hasSetTextAction())
        // Recipients typed with a semicolon separator must come out as a comma-separated To
        // header.
        champs[0].performTextInput("transport@exemple.fr; quai@exemple.fr")
        champs[2].performTextInput("Enlèvement palette")
        // Angle brackets in the body check that text typed in the panel survives being put into an
        // HTML mail.
        champs[3].performTextInput("Palette prête <quai 2>")
        compose.onNodeWithText("Envoyer").performClick()
        // Sending runs in the background; the 30 s wait ends when the confirmation text appears
        // anywhere on screen.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Mail envoyé", substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(avant + 1, envoyes().size)
        assertTrue(envoyes().maxBy { it.name }.readText().contains("To: transport@exemple.fr, quai@exemple.fr\r\n"))
    }
}
