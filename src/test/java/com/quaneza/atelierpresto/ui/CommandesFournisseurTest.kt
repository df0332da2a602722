/*
 * Drives the supplier-order screens through the Compose test rule. CommandesFournisseurScreen
 * handles the list and new orders, and CommandeFournisseurDialog handles one order. Each outcome
 * is checked both on screen and by reading the order back through CcpuApi. The API URL is set once
 * for the class, so orders created or cancelled by one test stay on the server for later ones.
 * Each test opens a Session from a server login first, and waits poll for up to 15 seconds because
 * screen updates follow asynchronous server calls.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.data.Session
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.ContactMail
import com.quaneza.atelierpresto.model.LigneCommandeFournisseur
import com.quaneza.atelierpresto.model.ResultatConnexion
import com.quaneza.atelierpresto.model.StatutCommandeFournisseur
import com.quaneza.stubs.CcpuApiStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test

/** The supplier-order jobs as a user does them, against the API stand-in of stubs/. */
class CommandesFournisseurTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun demarrer() {
            // A URL already given as a system property is kept; otherwise a CcpuApiStandIn server
            // is started once and its URL serves every test of the class.
            if (System.getProperty("ccpu.api.url") == null) System.setProperty("ccpu.api.url", CcpuApiStandIn.start(0).url)
        }
    }

    @get:Rule
    val compose = createComposeRule()

    private fun connecte(login: String) = runBlocking {
        // The login is used as both user name and password; a refused login is not Autorise, so
        // the cast throws and the test stops at once.
        Session.ouvrir((CcpuApi.connecter(login, login) as ResultatConnexion.Autorise).utilisateur, false)
    }

    /**
     * waitUntil throws if no node carries the text after 15 s; with substring the text need only
     * be contained in a node's text.
     */
    private fun attendre(texte: String, substring: Boolean = false) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(texte, substring)).fetchSemanticsNodes().isNotEmpty() }

    private fun attendreAbsent(texte: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(texte).fetchSemanticsNodes().isEmpty() }

    /**
     * Polls the server rather than the screen, for saves that a UI action makes in the background.
     */
    private fun attendreServeur(numero: Int, test: (CommandeFournisseur) -> Boolean) =
        compose.waitUntil(15_000) { runBlocking { test(CcpuApi.ouvrirCommandeParNumero(numero.toLong())) } }

    /** A click through the node's action, wherever the node lies in the test window. */
    private fun SemanticsNodeInteraction.clic() = performSemanticsAction(SemanticsActions.OnClick)

    private fun ouvrir(numero: Int) = runBlocking { CcpuApi.ouvrirCommandeParNumero(numero.toLong()) }

    @Test
    fun `the list groups the orders by status, filters them, resets the filters and opens an order on double click`() {
        connecte("admin")
        var commandes by mutableStateOf(emptyList<CommandeFournisseur>())
        // The list is held in test state, and the screen's callback writes the loaded orders back
        // into it.
        compose.setContent { CommandesFournisseurScreen(commandes) { commandes = it } }
        attendre("Outokumpu")
        compose.onNodeWithText("Attente d'approbation").assertExists()
        // The first status header labelled Envoyée · filters the list, after which the
        // Comptabilisée orders are expected to vanish.
        compose.onAllNodes(hasText("Envoyée ·", substring = true)).onFirst().clic()
        attendreAbsent("Comptabilisée")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("indus")
        attendreAbsent("Outokumpu")
        // Either a reset icon or a RAZ text is accepted, and the first node found is clicked.
        compose.onAllNodes(hasContentDescription("Réinitialiser la recherche").or(hasText("RAZ"))).onFirst().clic()
        attendre("Outokumpu")
        attendre("Comptabilisée")
        // A touch double click needs the node on screen, hence the scroll, unlike clic, which goes
        // through the semantics action.
        compose.onNodeWithText(formatNumeroCommande(19152)).performScrollTo().performTouchInput { doubleClick() }
        attendre("Bon de commande N° ${formatNumeroCommande(19152)}")
    }

    @Test
    fun `a new order is created on the server, opens, takes a catalogue line and a typed one, and is saved`() {
        connecte("admin")
        var commandes by mutableStateOf(emptyList<CommandeFournisseur>())
        compose.setContent { CommandesFournisseurScreen(commandes) { commandes = it } }
        attendre("Outokumpu")
        // Emptying the list leaves the supplier and site names looked up below with one node each,
        // as onNodeWithText requires.
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("zzz")
        attendreAbsent("Outokumpu")
        compose.onNodeWithText("Nouvelle commande").clic()
        attendre("Fixations Normandie")
        compose.onNodeWithText("Fixations Normandie").clic()
        attendre("M. Yves Faure")
        compose.onNodeWithText("Lyon").clic()
        compose.onNodeWithText("Stock atelier").clic()
        compose.onNodeWithText("Créer la commande").clic()
        attendre("Bon de commande N°", substring = true)
        // The new order is taken to be the highest number among that supplier's orders.
        val numero = runBlocking { CcpuApi.listeCommandesFournisseurs(fournisseur = "Fixations").maxOf { it.numero } }

        compose.onNodeWithText("Catalogue fournisseur").clic()
        attendre("T24-B16")
        // A double click picks the product, Terminer closes the catalogue and Ajouter appends a
        // blank line.
        compose.onNodeWithText("T24-B16").performScrollTo().performTouchInput { doubleClick() }
        compose.onNodeWithText("Terminer").clic()
        compose.onNodeWithText("Ajouter").clic()
        // The new line's designation takes the focus (the list's search field behind keeps its own).
        compose.waitUntil(5_000) { compose.onAllNodes(isFocused() and hasSetTextAction()).fetchSemanticsNodes().size == 2 }
        compose.onAllNodes(isFocused() and hasSetTextAction()).onLast().performTextInput("Boulons M16")
        // The line, the header tile and the lines' total.
        compose.onAllNodesWithText(formatMontant(14.2)).assertCountEquals(3)
        compose.onNodeWithText("Enregistrer / Fermer").clic()
        attendreAbsent("Enregistrer / Fermer")

        val enregistree = ouvrir(numero)
        // The catalogue line keeps its reference and price, the typed line has neither, and the
        // total of 14.2 comes from the catalogue line alone.
        assertEquals(listOf("T24-B16" to 14.2, "" to 0.0), enregistree.lignes.map { it.ref to it.prixHtUnite })
        assertEquals("Boulons M16", enregistree.lignes[1].designation)
        assertEquals(14.2, enregistree.totalHt, 1e-9)

        // The imputation chosen last is preselected in the next new order.
        compose.onNodeWithText("Nouvelle commande").clic()
        attendre("Fixations Normandie")
        compose.onNodeWithText("Fixations Normandie").clic()
        attendre("M. Yves Faure")
        compose.onNodeWithText("Stock atelier").clic()
        // Only supplier and affectation are clicked this time, yet the site appears in the
        // summary.
        attendre("· Lyon ·", substring = true)
    }

    @Test
    fun `the form saves a contact change and reloads it, shows a save refused by the server, and cancels on the server`() {
        connecte("admin")
        val (numero, autre) = runBlocking {
            // A contact is registered for supplier 2, and two orders are created with the same
            // arguments: one to change and then refuse, one to cancel from the dialog.
            val idContact = CcpuApi.enregistrerContactFournisseur("admin", 2, ContactMail("Lise Caron", "l.caron@boulonnerie.example", telephone = "01 00 00 00 22", civilite = "Mme"))
            assertEquals(true, idContact > 0)
            CcpuApi.creerCommandeFournisseur("admin", "Claire Petit", "10/11/2026", 2, 2, 1, 1).toInt() to
                CcpuApi.creerCommandeFournisseur("admin", "Claire Petit", "10/11/2026", 2, 2, 1, 1).toInt()
        }
        // Held in state so that assigning it later swaps the order shown in the same dialog.
        var ouverte by mutableStateOf(ouvrir(numero))
        compose.setContent { CommandeFournisseurDialog(ouverte, emptyList(), onSave = {}, onDismiss = {}) }

        compose.onNode(hasContentDescription("Changer de fournisseur ou de contact")).clic()
        attendre("Mme Lise Caron")
        compose.onNodeWithText("Mme Lise Caron").clic()
        compose.onNodeWithText("Valider").clic()
        // Valider alone saves the contact; the phone shown afterwards comes from the reloaded
        // order.
        attendreServeur(numero) { it.contact.nom == "Lise Caron" }
        attendre("01 00 00 00 22")

        // The order is cancelled through the API while the dialog is open, so the next save is
        // refused and the server's message is shown.
        runBlocking { CcpuApi.annulerCommandeFournisseur(numero) }
        compose.onNodeWithText("Enregistrer / Fermer").clic()
        attendre("Enregistrement impossible : La commande $numero est annulée.")

        ouverte = ouvrir(autre)
        attendre("Bon de commande N° ${formatNumeroCommande(autre)}")
        compose.onNodeWithText("Annuler la commande").clic()
        attendre("Annuler le bon de commande N° ${formatNumeroCommande(autre)} ?")
        // The confirmation has a button with the same label, and the last node is that button.
        compose.onAllNodesWithText("Annuler la commande").onLast().clic()
        attendreServeur(autre) { it.statut == StatutCommandeFournisseur.ANNULEE }
        attendre("COMMANDE ANNULÉE")
    }

    @Test
    fun `the header tile shows the whole total with its currency after a quantity change`() {
        connecte("admin")
        val commande = ouvrir(19155)
        compose.setContent { CommandeFournisseurDialog(commande, emptyList(), onSave = {}, onDismiss = {}) }
        attendre("Aperam Stainless")
        compose.onNode(hasSetTextAction() and hasText("4,0000")).performTextReplacement("40")
        attendre(formatMontant(18027.6, "€"))
        // The header tile comes first: its value shrinks to its width rather than losing digits or the sign.
        val mises = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with this node's text layout; single requires exactly
        // one.
        compose.onAllNodesWithText(formatMontant(18027.6, "€")).onFirst().performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(mises) }
        assertFalse(mises.single().hasVisualOverflow)
    }

    @Test
    fun `verified orders print their purchase order, drafts do not, and a refused action shows its reason`() {
        connecte("redac")
        var ouverte by mutableStateOf(ouvrir(19146))
        compose.setContent { CommandeFournisseurDialog(ouverte, emptyList(), onSave = {}, onDismiss = {}) }
        // As redac, this existing order prints, with a preview naming its supplier and page count.
        compose.onNodeWithText("Imprimer le bon de commande").clic()
        attendre("Aperçu · Bon de commande N° ${formatNumeroCommande(19146)}")
        attendre("Aperam Stainless · 1 page")
        // The last Fermer belongs to the preview, which lies over the order dialog.
        compose.onAllNodesWithText("Fermer").onLast().clic()

        // A draft created through the API, with one line added only locally, so the dialog shows
        // lines without any save.
        ouverte = ouvrir(runBlocking { CcpuApi.creerCommandeFournisseur("redac", "Paul Girard", "12/11/2026", 1, 1, 1, 1) }.toInt())
            .copy(lignes = listOf(LigneCommandeFournisseur("l", designation = "Tôle")))
        attendre("Demande de validation")
        compose.onNodeWithText("Imprimer le bon de commande").assertDoesNotExist()

        ouverte = ouvrir(19152)
        attendre("Vérifier")
        compose.onNodeWithText("Vérifier").clic()
        // The Vérifier button is shown to redac, but the action is refused with its reason.
        attendre("Réservé aux vérificateurs")
    }
}
