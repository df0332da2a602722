package com.quaneza.atelierpresto.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.quaneza.atelierpresto.App
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.data.Session
import com.quaneza.atelierpresto.model.ResultatConnexion
import com.quaneza.atelierpresto.model.Utilisateur
import com.quaneza.stubs.CcpuApiStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test

/** The program's start, login, logout, session check, Admin and Paramètres, against the API stand-in. */
class ProgrammeTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun demarrer() {
            if (System.getProperty("ccpu.api.url") == null) System.setProperty("ccpu.api.url", CcpuApiStandIn.start(0).url)
        }
    }

    @get:Rule
    val compose = createComposeRule()

    private val admin = Utilisateur("admin", "Petit", "Claire", administrateur = true)

    @Before
    fun sansSession() = Session.deconnecter()

    /**
     * Exact match: a node whose text only contains the string does not count.
     */
    private fun present(texte: String) = compose.onAllNodesWithText(texte).fetchSemanticsNodes().isNotEmpty()
    private fun attendre(texte: String) = compose.waitUntil(15_000) { present(texte) }
    private fun champ(i: Int) = compose.onAllNodes(hasSetTextAction())[i]

    @Test
    fun `login refused then accepted opens the tabs, and a confirmed logout returns to the login screen`() {
        compose.setContent { App() }
        attendre("Se connecter")
        champ(0).performTextInput("redac")
        champ(1).performTextInput("faux")
        compose.onNodeWithText("Se connecter").performClick()
        attendre("Identifiant ou mot de passe incorrect.")
        // A refused login opens no session.
        assertNull(Session.utilisateur)

        champ(1).performTextClearance()
        champ(1).performTextInput("redac")
        compose.onNodeWithText("Se connecter").performClick()
        attendre("Paramètres")
        assertEquals("redac", Session.utilisateur?.login)
        assertTrue(present("Expéditions"))
        // redac is no administrator, so the Admin tab is absent.
        assertTrue("the Admin tab is for administrators only", !present("Admin"))
        // The Gmail offer opens by itself once per login.
        compose.waitForIdle()
        // Dismissed only when shown, so the test holds whether or not the offer comes up.
        if (present("Plus tard")) compose.onNodeWithText("Plus tard").performClick()

        // The signed-in user's name opens the logout confirmation.
        compose.onNodeWithText("Paul Girard").performClick()
        attendre("Se déconnecter ?")
        // Keeps nodes whose text is exactly "Se déconnecter" but none that also carry the user's
        // name; the "?" keeps the dialog's title out.
        compose.onNode(hasText("Se déconnecter") and !hasText("Paul Girard")).performClick()
        attendre("Se connecter")
        assertNull(Session.utilisateur)
    }

    @Test
    fun `the session check closes a session the server refuses, and the login screen tells why`() {
        Session.ouvrir(Utilisateur("ancien", "Roux", "Marc"), resterConnecte = false)
        runBlocking { Session.verifier() }
        assertNull(Session.utilisateur)
        // The login screen gives the reason the session was closed.
        compose.setContent { ConnexionScreen() }
        compose.onNodeWithText("Session fermée : Ce compte est désactivé.").assertExists()
    }

    @Test
    fun `the admin lock refuses a wrong password, then a new account is saved through the user form`() {
        Session.ouvrir(admin, resterConnecte = false)
        compose.setContent { AdminScreen(admin) }
        champ(0).performTextInput("faux")
        compose.onNodeWithText("Déverrouiller").performClick()
        attendre("Accès administrateur refusé.")

        champ(0).performTextClearance()
        champ(0).performTextInput("admin")
        compose.onNodeWithText("Déverrouiller").performClick()
        attendre("Paul Girard")
        compose.onNodeWithText("Nouvel utilisateur").performClick()
        // Submitting the empty form only marks the required fields.
        compose.onNodeWithText("Créer").performClick()
        assertTrue("login and password are required", present("Obligatoire"))

        champ(0).performTextInput("lmoreau")
        champ(1).performTextInput("s3cret")
        champ(2).performTextInput("Léa")
        champ(3).performTextInput("Moreau")
        compose.onAllNodes(isToggleable())[1].performClick()   // Vérificateur
        compose.onNodeWithText("Créer").performClick()
        attendre("Léa Moreau")
        // Logging in with the new account shows it was saved; the cast throws if the login is
        // refused.
        val cree = runBlocking { CcpuApi.connecter("lmoreau", "s3cret") } as ResultatConnexion.Autorise
        assertEquals("Léa Moreau", cree.utilisateur.nomComplet)
        assertTrue(cree.utilisateur.verificateur)
    }

    @Test
    fun `the Gmail identifiers show only after the security code of the settings`() {
        // Set before the screen is composed, so the settings compare the code typed against this
        // value.
        System.setProperty("atelier.code.securite", "2468")
        Session.ouvrir(admin, resterConnecte = false)
        compose.setContent { ParametresScreen() }
        attendre("Afficher")
        // The code field is the second editable field.
        val code = compose.onAllNodes(hasSetTextAction())[1]
        code.performTextInput("0503")
        compose.onNodeWithText("Afficher").performClick()
        attendre("Code invalide")
        // After a wrong code the identifiers stay hidden.
        assertTrue(!present("atelier-bureau.apps.example"))
        code.performTextClearance()
        code.performTextInput("2468")
        compose.onNodeWithText("Afficher").performClick()
        attendre("atelier-bureau.apps.example")
    }

    @Test
    fun `a plate dimension with more digits than a number holds gets the format message`() {
        compose.setContent { ParametresScreen() }
        attendre("Nouvelle dimension")
        // Eleven digits on the first side, with a valid second side: the whole entry is refused
        // with the format message.
        champ(0).performTextInput("12345678901 X 2500")
        compose.onNodeWithText("Ajouter").performClick()
        attendre("Format attendu : « 2000 X 2500 » — chiffres séparés par une croix")
    }
}
