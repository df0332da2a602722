/*
 * Exercises the price-request workflow. DemandesPrixScreen creates, finds and cancels requests.
 * DemandePrixDialog and transformationDemandePrixDialogTransformer turn a sent request into an
 * order. EnvoiDemandePrixDialog mails a request through Gmail, and suggestionsFournisseurs and
 * ajouterDuCatalogue are tested on plain data. Before the class runs, the API, Google sign-in and
 * Gmail sending endpoints are pointed at servers started from stubs, and the sending one writes
 * each mail as an .eml file into a temporary directory. Each test builds its own request through
 * demandeEnvoyee, so requests stay apart even though the server and mailbox are shared.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.text.TextRange
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.data.Session
import com.quaneza.atelierpresto.model.DemandePrix
import com.quaneza.atelierpresto.model.ElementReference
import com.quaneza.atelierpresto.model.FournisseurConsulte
import com.quaneza.atelierpresto.model.LigneDemandePrix
import com.quaneza.atelierpresto.model.ProduitFournisseur
import com.quaneza.atelierpresto.model.StatutDemandePrix
import com.quaneza.atelierpresto.model.Utilisateur
import com.quaneza.atelierpresto.GmailAuthBureau
import com.quaneza.stubs.CcpuApiStandIn
import com.quaneza.stubs.GmailEnvoiStandIn
import com.quaneza.stubs.GoogleConnexionStandIn
import java.io.File
import java.nio.file.Files
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test

/** The price-request tab, its request form and the transformation into an order, against the API stand-in. */
class DemandesPrixTest {
    companion object {
        /**
         * Created once for the class and never emptied, so tests find their mail by attachment
         * name or by a count difference.
         */
        private val boite: File = Files.createTempDirectory("boite-demandes").toFile()

        @JvmStatic
        @BeforeClass
        fun demarrer() {
            if (System.getProperty("ccpu.api.url") == null) System.setProperty("ccpu.api.url", CcpuApiStandIn.start(0).url)
            val google = GoogleConnexionStandIn.start(0)
            System.setProperty("gmail.auth.url", "${google.url}/auth")
            System.setProperty("gmail.token.url", "${google.url}/token")
            // The sending server receives google::accepte and the mailbox directory, where the
            // sent mails appear.
            System.setProperty("gmail.send.url", "${GmailEnvoiStandIn.start(0, google::accepte, boite).url}/send")
            // Runs stubs/Navigateur.java with this JVM's java launcher, which can run a single
            // source file directly.
            System.setProperty("gmail.browser", "${File(System.getProperty("java.home"), "bin/java").path} ${File("stubs/Navigateur.java").absolutePath}")
        }
    }

    @get:Rule
    val compose = createComposeRule()

    @Before
    fun connecte() = Session.ouvrir(Utilisateur("redac", "Girard", "Paul", redacteur = true), resterConnecte = false)

    private fun present(texte: String) = compose.onAllNodesWithText(texte).fetchSemanticsNodes().isNotEmpty()
    private fun attendre(texte: String) = compose.waitUntil(15_000) { present(texte) }
    private fun champs() = compose.onAllNodes(hasSetTextAction())
    /**
     * The mailbox directory exists from class start, so listFiles does not return null here.
     */
    private fun envoyes() = boite.listFiles()!!.filter { it.name.endsWith(".eml") }

    /** A request with two lines, consulting Boulonnerie Calibrée (sent) and Fixations Normandie. */
    private fun demandeEnvoyee(objet: String): Long = runBlocking {
        // Saved with two lines, imputation 2 and two consulted suppliers; envoiDemandePrix then
        // records the sending to supplier 2 only, leaving the other unsent.
        val id = CcpuApi.enregistrerDemandePrix(
            "redac",
            DemandePrix(
                objet = objet, affaire = "AFF-DP", idImputation = 2, observations = "Délais à préciser",
                lignes = listOf(
                    LigneDemandePrix("a", ref = "E12-2H", designation = "Ecrou M12 ASTM A194-2H", quantite = 40.0),
                    LigneDemandePrix("b", ref = "T12-B7", designation = "Tige filetée M12", quantite = 8.0),
                ),
                fournisseurs = listOf(FournisseurConsulte(2, "Boulonnerie Calibrée", 2), FournisseurConsulte(4, "Fixations Normandie", 5)),
            ),
        )
        CcpuApi.envoiDemandePrix("redac", id, 2)
        id
    }

    @Test
    fun `a new request is refused without its object, then saved from the tab, listed, found, cancelled and no longer cancellable`() {
        // The screen loads its requests from the server, so the test waits for one already stored
        // there.
        compose.setContent { DemandesPrixScreen(emptyList()) {} }
        attendre("Visserie inox pour réfection")
        compose.onNodeWithText("Nouvelle demande").performClick()
        attendre("Nouvelle demande de prix")
        compose.onNodeWithText("Créer la demande").performClick()
        // Creating without an object is refused with this message.
        attendre("Indiquez l'objet de la demande")

        // Fields: the tab's search, then the request's object, business, date and observations, then
        // the new line's reference, designation and quantity.
        champs()[1].performTextInput("Brides PN40 test")
        compose.onNodeWithText("Saint Romain").performClick()
        compose.onNodeWithText("Ajouter").performClick()
        // Lets the new line's fields compose before they are reached by index.
        compose.waitForIdle()
        champs()[6].performTextInput("Bride à collerette DN80")
        compose.onNodeWithText("Créer la demande").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Demande de prix N°", substring = true).fetchSemanticsNodes().isNotEmpty() }

        // Exactly one request matches the object, and the server sets the writer from the session.
        val creee = runBlocking { CcpuApi.listeDemandesPrix(recherche = "Brides PN40 test") }.single()
        assertEquals(StatutDemandePrix.EN_REDACTION, creee.statut)
        assertEquals("Paul Girard", creee.redacteur)
        val fiche = runBlocking { CcpuApi.ficheDemandePrix(creee.id!!) }
        // The new line has the default quantity 1.0, and imputation 2 is the site clicked above.
        assertEquals(listOf("Bride à collerette DN80" to 1.0), fiche.lignes.map { it.designation to it.quantite })
        assertEquals(2L, fiche.idImputation)

        compose.onNodeWithText("Annuler la demande").performClick()
        attendre("Retour")
        // The confirmation step shows Retour, and its own button, the last with that label,
        // confirms.
        compose.onAllNodesWithText("Annuler la demande").onLast().performClick()
        attendre("DEMANDE ANNULÉE")
        assertEquals(StatutDemandePrix.ANNULEE, runBlocking { CcpuApi.ficheDemandePrix(creee.id!!) }.statut)
        assertFalse("a cancelled request offers no cancel", present("Annuler la demande"))
        compose.onNodeWithText("Fermer").performClick()
        // Index 0 is the tab's search field; part of the object is enough to keep this request and
        // drop the others.
        champs()[0].performTextInput("PN40 test")
        compose.waitUntil(15_000) { !present("Visserie inox pour réfection") && present("Brides PN40 test") }
    }

    @Test
    fun `a sent request keeps its lines frozen, and retaining the sent supplier makes an order with both lines and closes the request`() {
        val id = demandeEnvoyee("Visserie transformée")
        var commande: Long? = null
        compose.setContent {
            // Only the id is given, so the dialog loads the rest of the request from the server.
            DemandePrixDialog(DemandePrix(id = id), onModifiee = {}, onCommandeCreee = { commande = it }, onOuvrirCommande = {}, onDismiss = {})
        }
        attendre("Retenir et commander")
        assertTrue(present("Lignes figées depuis l'envoi"))
        assertFalse(present("Catalogue produits"))
        // demandeEnvoyee mailed only one of the two suppliers, hence a single retain button.
        assertTrue("only the sent supplier may be retained", compose.onAllNodesWithText("Retenir et commander").fetchSemanticsNodes().size == 1)
        assertTrue(present("Annuler la demande"))

        compose.onNodeWithText("Retenir et commander").performScrollTo().performClick()
        attendre("Stock atelier")
        compose.onNodeWithText("Créer la commande").performClick()
        // The first attempt without an affectation is refused; the second, after one is picked,
        // creates the order and reports its number through onCommandeCreee.
        attendre("Choisissez l'affectation")
        compose.onNodeWithText("Stock atelier").performClick()
        compose.onNodeWithText("Créer la commande").performClick()
        compose.waitUntil(15_000) { commande != null }

        val ordre = runBlocking { CcpuApi.ouvrirCommandeParNumero(commande!!) }
        assertEquals("Boulonnerie Calibrée", ordre.fournisseur)
        // The order takes the sent supplier, both lines with their references and quantities, and
        // the business.
        assertEquals(listOf("E12-2H" to 40.0, "T12-B7" to 8.0), ordre.lignes.map { it.ref to it.quantite })
        assertEquals("AFF-DP", ordre.affaire)
        val close = runBlocking { CcpuApi.ficheDemandePrix(id) }
        assertEquals(StatutDemandePrix.CLOTUREE, close.statut)
        // The request is closed and linked to the order it produced.
        assertEquals(commande, close.idCommande)
    }

    @Test
    fun `after a failed closing, Reprendre closes the request without making a second order or copying the lines again`() {
        val id = demandeEnvoyee("Visserie reprise")
        val d = runBlocking { CcpuApi.ficheDemandePrix(id) }
        val f = d.fournisseurs.first { it.envoyee }
        val idCommande = mutableStateOf<Long?>(null)
        val enCours = mutableStateOf(false)
        val erreur = mutableStateOf<String?>(null)
        val lignesCopiees = mutableStateOf(false)
        val imputation = mutableStateOf<ElementReference?>(ElementReference(2, "Saint Romain"))
        val affectation = mutableStateOf<ElementReference?>(ElementReference(1, "Stock atelier"))
        var transformee: Long? = null
        // Calls the transformation step directly with the states the dialog would hold, passing
        // runBlocking's scope as this; the request id to close is the argument.
        val transformer = { idDemande: Long ->
            runBlocking {
                transformationDemandePrixDialogTransformer(
                    null, this, idCommande, enCours, erreur, f, d.lignes, idDemande, { transformee = it },
                    imputation, affectation, lignesCopiees, d,
                )
            }
        }
        // The supplier's order count beforehand, used to show that a single order is created in
        // all.
        val avant = runBlocking { CcpuApi.commandesDuFournisseur(f.idFournisseur) }.size

        transformer(999_999) // the server knows no such request: the closing step fails
        // The order exists although the closing failed, and its number stays in idCommande for the
        // retry.
        val numero = idCommande.value!!
        assertTrue(lignesCopiees.value)
        assertNull(transformee)
        assertTrue(erreur.value!!, erreur.value!!.contains("la demande n'a pas pu être clôturée") && erreur.value!!.contains("« Reprendre »"))

        // The lines are emptied on the server, so a retry that copied them again would leave them
        // non-empty.
        runBlocking { CcpuApi.enregistrerCommandeFournisseur("redac", CcpuApi.ouvrirCommandeParNumero(numero).copy(lignes = emptyList())) }
        // Same states, now with the real request id: with idCommande set and lignesCopiees true,
        // the retry only closes the request.
        transformer(id)
        assertEquals(numero, transformee)
        assertNull(erreur.value)
        // One order more than before, not two.
        assertEquals(avant + 1, runBlocking { CcpuApi.commandesDuFournisseur(f.idFournisseur) }.size)
        assertTrue("the lines are not copied twice", runBlocking { CcpuApi.ouvrirCommandeParNumero(numero) }.lignes.isEmpty())
        assertEquals(StatutDemandePrix.CLOTUREE, runBlocking { CcpuApi.ficheDemandePrix(id) }.statut)
    }

    @Test
    fun `sending to a consulted supplier mails the request PDF and a chosen attachment from Gmail and records the sending`() {
        val id = demandeEnvoyee("Visserie envoyée")
        val d = runBlocking {
            CcpuApi.ajouterPieceJointeDemandePrix("redac", id, "Plan bride", "Plan", "pdf", "%PDF-1.4 plan".toByteArray())
            // After the attachment is stored, the Gmail token is forgotten and fetched again
            // before the dialog opens.
            GmailAuthBureau.oublier(); GmailAuthBureau.jeton(); CcpuApi.ficheDemandePrix(id)
        }
        val f = d.fournisseurs.first { !it.envoyee }
        var envoyee = false
        compose.setContent { EnvoiDemandePrixDialog(d, f, onEnvoyee = { envoyee = true }, onDismiss = {}) }
        // The request's own PDF is listed under this name.
        attendre("Demande_de_prix_$id.pdf")
        compose.onNodeWithText("Pièces de la demande").performScrollTo().performClick()
        attendre("Plan bride.pdf")
        compose.onNodeWithText("Ajouter au mail").performClick()
        attendre("Ajoutée au mail")
        compose.onNodeWithText("Terminer").performClick()
        compose.onNodeWithText("Envoyer au fournisseur").performClick()
        // Sending gets a longer wait, 30 s, because it goes through the token and the mail server.
        compose.waitUntil(30_000) { envoyee }

        // The mailbox holds mail from every test, so this one is found by its request PDF name.
        val mail = envoyes().single { it.readText().contains("filename=\"Demande_de_prix_$id.pdf\"") }.readText()
        // The recipient header, ending in CRLF like every mail header, is the supplier's contact
        // address.
        assertTrue(mail.contains("To: ${f.emailContact}\r\n"))
        assertTrue(mail.contains("filename=\"Plan bride.pdf\""))
        val apres = runBlocking { CcpuApi.ficheDemandePrix(id) }
        // Both consulted suppliers are now mailed, so the status becomes ENVOYEE.
        assertTrue(apres.fournisseurs.all { it.envoyee })
        assertEquals(StatutDemandePrix.ENVOYEE, apres.statut)
    }

    @Test
    fun `a word of the mail selected and made bold from the toolbar is bold in the sent mail, and the editor keeps the focus`() {
        val id = demandeEnvoyee("Visserie en gras")
        val d = runBlocking { GmailAuthBureau.oublier(); GmailAuthBureau.jeton(); CcpuApi.ficheDemandePrix(id) }
        var envoyee = false
        compose.setContent { EnvoiDemandePrixDialog(d, d.fournisseurs.first { !it.envoyee }, onEnvoyee = { envoyee = true }, onDismiss = {}) }
        attendre("Demande_de_prix_$id.pdf")
        val corps = compose.onNode(hasSetTextAction() and hasText("Bonjour,", substring = true))
        corps.performClick()
        // Characters 0 to 7 select Bonjour, the first word of the body.
        corps.performTextInputSelection(TextRange(0, 7))
        compose.onNodeWithContentDescription("Gras (Ctrl+B)").performClick()
        // The toolbar click must leave the focus in the editor.
        corps.assertIsFocused()
        compose.onNodeWithText("Envoyer au fournisseur").performClick()
        compose.waitUntil(30_000) { envoyee }

        val mail = envoyes().single { it.readText().contains("filename=\"Demande_de_prix_$id.pdf\"") }.readText()
        // Each base64 part is captured after its header lines and the blank line. The MIME decoder
        // skips the line breaks, and one part must hold the HTML with Bonjour in b tags.
        assertTrue(Regex("base64\r\n(?:[^\r\n]+\r\n)*\r\n([A-Za-z0-9+/=\r\n]+)").findAll(mail)
            .any { String(Base64.getMimeDecoder().decode(it.groupValues[1])).contains("<b>Bonjour</b>,") })
    }

    @Test
    fun `when the server refuses to record a sent mail, the retry records it without mailing twice`() {
        val id = demandeEnvoyee("Visserie refusée")
        val d = runBlocking { GmailAuthBureau.oublier(); GmailAuthBureau.jeton(); CcpuApi.ficheDemandePrix(id) }
        val f = d.fournisseurs.first { !it.envoyee }
        var envoyee = false
        compose.setContent { EnvoiDemandePrixDialog(d, f, onEnvoyee = { envoyee = true }, onDismiss = {}) }
        attendre("Demande_de_prix_$id.pdf")
        // Meanwhile the supplier is taken off the request, so the server refuses to record the sending.
        runBlocking { CcpuApi.enregistrerDemandePrix("redac", d.copy(fournisseurs = d.fournisseurs - f)) }
        // Mails present before the send, to count how many go out.
        val avant = envoyes().size
        compose.onNodeWithText("Envoyer au fournisseur").performClick()
        attendre("Réessayer l'enregistrement")
        // The mail went out but recording it failed, and the screen shows both facts with the
        // server's reason.
        assertTrue(present("Mail envoyé, mais envoi non enregistré sur le serveur : Ce fournisseur n'est pas consulté par la demande."))
        assertEquals(avant + 1, envoyes().size)

        // Restores the consulted supplier so that recording can succeed.
        runBlocking { CcpuApi.enregistrerDemandePrix("redac", d) }
        compose.onNodeWithText("Réessayer l'enregistrement").performClick()
        compose.waitUntil(30_000) { envoyee }
        // Still one mail: the retry records the sending without mailing again.
        assertEquals(avant + 1, envoyes().size)
        assertTrue(runBlocking { CcpuApi.ficheDemandePrix(id) }.fournisseurs.all { it.envoyee })
    }

    @Test
    fun `catalogue suppliers of the request's references are suggested, and a catalogue product adds to its line or fills the blank one`() {
        // Names vary in case and doubled spaces, and one ref is in lower case, to exercise the
        // matching.
        val catalogue = listOf(
            ProduitFournisseur("E12-2H", "Ecrou M12", 0.18, fournisseur = "Boulonnerie Calibrée"),
            ProduitFournisseur("t12-b7", "Tige M12", 3.4, fournisseur = "Fixations  Normandie"),
            ProduitFournisseur("E12-2H", "Ecrou M12", 0.2, fournisseur = "Fixations Normandie"),
            ProduitFournisseur("TOL-1", "Tôle", 300.0, fournisseur = "Industeel"),
        )
        val d = DemandePrix(
            lignes = listOf(LigneDemandePrix("a", ref = "E12-2H"), LigneDemandePrix("b", ref = " T12-B7 ")),
            fournisseurs = listOf(FournisseurConsulte(2, "BOULONNERIE  calibrée")),
        )
        // The consulted supplier matches despite case and spacing and is left out. Both spellings
        // of the other name make one suggestion under the first spelling, with refs as written and
        // in catalogue order. TOL-1 matches no request line, so its supplier is not suggested.
        assertEquals(listOf(SuggestionFournisseur("Fixations  Normandie", listOf("t12-b7", "E12-2H"))), suggestionsFournisseurs(d, catalogue))

        var lignes = listOf(LigneDemandePrix("a", ref = "E12-2H", quantite = 3.0), LigneDemandePrix("b"))
        val etat = mutableStateOf(lignes)
        // The callback is held in state; it updates both the local list and etat, so later calls
        // see the new lines.
        val onChange = mutableStateOf<(List<LigneDemandePrix>) -> Unit>({ lignes = it; etat.value = it })
        val nouvelle = { LigneDemandePrix("n") }
        // The ref matches line a regardless of case, so its quantity goes from 3 to 4, and the
        // blank line keeps its default 1.
        ajouterDuCatalogue(nouvelle, etat, onChange, catalogue[0].copy(ref = "e12-2h"))
        assertEquals(listOf(4.0, 1.0), lignes.map { it.quantite })
        // No line holds TOL-1, so the product fills the blank line b, which keeps its key.
        ajouterDuCatalogue(nouvelle, etat, onChange, catalogue[3])
        assertEquals(listOf("a" to "E12-2H", "b" to "TOL-1"), lignes.map { it.cle to it.ref })
        // t12-b7 matches no line and no blank one is left, so a new line from nouvelle, key n, is
        // appended.
        ajouterDuCatalogue(nouvelle, etat, onChange, catalogue[1])
        assertEquals(listOf("a", "b", "n"), lignes.map { it.cle })
    }
}
