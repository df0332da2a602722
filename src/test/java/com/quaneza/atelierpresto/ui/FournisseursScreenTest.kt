package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.ContactMail
import com.quaneza.atelierpresto.model.Devise
import com.quaneza.atelierpresto.model.Fournisseur
import com.quaneza.atelierpresto.model.StatutCommandeFournisseur
import com.quaneza.stubs.CcpuApiStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test

/** The suppliers tab, from its screen, against the API stand-in of stubs/. */
class FournisseursScreenTest {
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
     * Matches on substring and passes once any node contains the text; past 10 s, waitUntil throws
     * and the test fails.
     */
    private fun attendre(texte: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(texte, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Clicks the open form's save button and waits until the form has closed. */
    private fun enregistrer() {
        compose.onNodeWithText("Enregistrer").performClick()
        // The wait ends only when no dialog node is left; a refused save keeps its form open, so
        // this helper would time out there.
        compose.waitUntil(10_000) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
    }

    /** The text fields of the open dialog, in their order on screen. */
    private fun champ(i: Int) = compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[i]

    private fun ouvrirEcran() {
        compose.setContent { FournisseursScreen(emptyList()) {} }
        attendre("Aperam Stainless")
    }

    @Test
    fun `every search word must match the name or the place, and the sheet shows status, observation and active contacts first`() {
        // The returned id is the one the contacts are attached to.
        val id = runBlocking {
            CcpuApi.enregistrerFournisseur("admin", Fournisseur(0, "Tréfilerie Ouest", ville = "VILLE-O", sousSurveillance = true, observation = "Qualité suivie."))
        }
        runBlocking {
            // The inactive contact is saved first, so the order check further down cannot pass by
            // insertion order alone.
            CcpuApi.enregistrerContactFournisseur("admin", id, ContactMail("Ancien Acheteur", "ancien@trefilerie.example", actif = false))
            CcpuApi.enregistrerContactFournisseur("admin", id, ContactMail("Nouvel Acheteur", "achat@trefilerie.example"))
        }
        ouvrirEcran()
        // "tréfilerie" matches the name and "ville-o" the town (stored as VILLE-O, so case is
        // ignored); Aperam fails a word and leaves the list.
        compose.onNode(hasSetTextAction()).performTextInput("tréfilerie ville-o")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Aperam Stainless").fetchSemanticsNodes().isEmpty() }
        compose.onNode(hasSetTextAction()).performTextClearance()
        // "VILLE-A" fails on every supplier, so the list gives way to the empty-result message.
        compose.onNode(hasSetTextAction()).performTextInput("tréfilerie VILLE-A")
        attendre("Aucun fournisseur ne correspond")
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("ouest")
        attendre("Tréfilerie Ouest")
        compose.onNodeWithText("Tréfilerie Ouest").performClick()
        attendre("Nouvel Acheteur")
        compose.onNodeWithText("Qualité suivie.").assertExists()
        // With the sheet open, the surveillance flag shows at least twice.
        compose.onAllNodesWithText("Sous surveillance").fetchSemanticsNodes().let { assertTrue(it.size >= 2) }
        // Compares vertical positions in the root: the active contact must sit above the inactive
        // one.
        val actif = compose.onNodeWithText("Nouvel Acheteur").fetchSemanticsNode().boundsInRoot.top
        val inactif = compose.onNodeWithText("Ancien Acheteur").fetchSemanticsNode().boundsInRoot.top
        assertTrue("active contact listed first", actif < inactif)
        compose.onNodeWithText("Inactif").assertExists()
    }

    @Test
    fun `a supplier is created, its address edited, and a contact added, edited and deleted`() {
        ouvrirEcran()
        compose.onNodeWithText("Nouveau fournisseur").performClick()
        // In the new-supplier form, field 0 is the name and field 1 the address.
        champ(0).performTextInput("Aciérie du Port")
        champ(1).performTextInput("1 quai Nord")
        enregistrer()
        // The sheet of the saved supplier opens with its number.
        attendre("Fournisseur n°")
        compose.onNodeWithText("1 quai Nord").assertExists()

        compose.onNodeWithText("Modifier").performClick()
        attendre("Modifier le fournisseur")
        // Cleared first because performTextInput adds to the text already in the field.
        champ(1).performTextClearance()
        champ(1).performTextInput("8 quai Sud")
        enregistrer()
        attendre("8 quai Sud")

        compose.onNodeWithText("Ajouter un contact").performClick()
        // In the contact form, field 1 takes the name and field 2 the mail.
        champ(1).performTextInput("Luc Martin")
        champ(2).performTextInput("luc@acierie.example")
        enregistrer()
        attendre("luc@acierie.example")

        compose.onNodeWithContentDescription("Modifier le contact").performClick()
        champ(2).performTextClearance()
        champ(2).performTextInput("l.martin@acierie.example")
        enregistrer()
        attendre("l.martin@acierie.example")

        compose.onNodeWithContentDescription("Supprimer le contact").performClick()
        // Deletion asks for confirmation; the wait after it covers the confirm dialog closing.
        compose.onNodeWithText("Supprimer").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
        attendre("Aucun contact enregistré")
    }

    @Test
    fun `the supplier's orders open in the order form and its catalogue lists its articles`() {
        ouvrirEcran()
        compose.onNodeWithText("Fixations Normandie").performClick()
        attendre("commande ·")
        // The order number appears with a narrow no-break space as thousands separator.
        compose.onNodeWithText("19\u202F130").performClick()
        attendre("Bon de commande N° 19\u202F130")
        compose.onNodeWithText("Fermer").performClick()
        compose.onNodeWithText("Catalogue").performClick()
        attendre("Fixations Normandie · 2 articles")
    }

    @Test
    fun `a refused save keeps the form open with the server's message`() {
        ouvrirEcran()
        compose.onNodeWithText("Nouveau fournisseur").performClick()
        // Checked at once, with no wait: an empty name is refused before any request.
        compose.onNodeWithText("Enregistrer").performClick()
        compose.onNodeWithText("Obligatoire").assertExists()
        champ(0).performTextInput("Industeel")
        compose.onNodeWithText("Enregistrer").performClick()
        attendre("Un fournisseur nommé « Industeel » existe déjà.")
        // The name field still exists, so the form stayed open.
        champ(0).assertExists()
    }

    @Test
    fun `the orders total is given per currency, cancelled orders left out`() {
        // Builds orders with only number, total, currency and status varying; status defaults to
        // ENVOYEE.
        fun commande(n: Int, total: Double, devise: Devise, statut: StatutCommandeFournisseur = StatutCommandeFournisseur.ENVOYEE) =
            CommandeFournisseur("cmd-api-$n", n, "Fournisseur", "01/10/2026", "Paul Girard", statut, devise = devise, totalHtServeur = total)
        val commandes = listOf(
            commande(1, 100.0, Devise.EURO), commande(2, 50.0, Devise.EURO), commande(3, 20.0, Devise.DOLLAR),
            commande(4, 999.0, Devise.EURO, StatutCommandeFournisseur.ANNULEE),
        )
        // The orders block is composed alone with prepared state; the ten positional arguments
        // follow FicheFournisseurCommandes' own signature.
        compose.setContent {
            Column {
                FicheFournisseurCommandes(
                    false, rememberCoroutineScope(), {}, mutableStateOf(commandes), mutableStateOf<List<CommandeFournisseur>?>(commandes),
                    mutableStateOf(null), mutableStateOf(0), mutableStateOf(null), mutableStateOf(false), mutableStateOf(null),
                )
            }
        }
        // All 4 orders are counted, but the cancelled 999,00 € is left out of the sums: 100 + 50 =
        // 150,00 € and 20,00 $ stay in separate currencies.
        compose.onNodeWithText("4 commandes · 150,00 € + 20,00 \$ HT (hors annulées)").assertExists()
    }
}
