package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.quaneza.atelierpresto.GmailAuthBureau
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.data.Session
import com.quaneza.atelierpresto.model.ActionCommande
import com.quaneza.atelierpresto.model.ElementReference
import com.quaneza.atelierpresto.model.PieceJointeCommande
import com.quaneza.atelierpresto.model.ResultatConnexion
import com.quaneza.atelierpresto.model.StatutCommandeFournisseur
import com.quaneza.atelierpresto.model.Valideur
import com.quaneza.stubs.CcpuApiStandIn
import com.quaneza.stubs.GmailEnvoiStandIn
import com.quaneza.stubs.GoogleConnexionStandIn
import java.io.File
import java.nio.file.Files
import java.util.Base64
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test

/**
 * The workflow windows of a supplier order as users do them, against the API stand-in and the
 * Google stand-ins of stubs/: mails are read back from the Gmail stand-in's outbox.
 */
class WorkflowCommandeTest {
    companion object {
        /**
         * One outbox for the class: mails from earlier tests stay in it.
         */
        private val boite: File = Files.createTempDirectory("boite-workflow").toFile()

        @JvmStatic
        @BeforeClass
        fun demarrer() {
            if (System.getProperty("ccpu.api.url") == null) System.setProperty("ccpu.api.url", CcpuApiStandIn.start(0).url)
            val google = GoogleConnexionStandIn.start(0)
            val gmail = GmailEnvoiStandIn.start(0, google::accepte, boite)
            System.setProperty("gmail.auth.url", "${google.url}/auth")
            System.setProperty("gmail.token.url", "${google.url}/token")
            System.setProperty("gmail.send.url", "${gmail.url}/send")
            // The browser command runs stubs/Navigateur.java with the java launcher of the running
            // JDK, which can start a single source file, so no real browser opens.
            val java = File(System.getProperty("java.home"), "bin/java").path
            System.setProperty("gmail.browser", "$java ${File("stubs/Navigateur.java").absolutePath}")
        }
    }

    @get:Rule
    val compose = createComposeRule()

    /** Signs in through the API and connects the user's Gmail, as the program's start does. */
    private fun connecte(login: String) = runBlocking {
        Session.ouvrir((CcpuApi.connecter(login, login) as ResultatConnexion.Autorise).utilisateur, false)
        // Getting the Gmail token here means the dialogs find the user already connected.
        GmailAuthBureau.jeton()
    }

    private fun attendre(texte: String, substring: Boolean = false) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(texte, substring)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Invokes the node's click action directly, with no simulated touch.
     */
    private fun SemanticsNodeInteraction.clic() = performSemanticsAction(SemanticsActions.OnClick)

    private fun ouvrir(numero: Int) = runBlocking { CcpuApi.ouvrirCommandeParNumero(numero.toLong()) }

    /**
     * Always read back from the server, not from a copy held by the test.
     */
    private fun statut(numero: Int) = ouvrir(numero).statut

    /** A new draft of the writer Paul Girard for Aperam Stainless, taken on the server to [jusqua]. */
    private fun commande(jusqua: StatutCommandeFournisseur = StatutCommandeFournisseur.EN_REDACTION): Int = runBlocking {
        // The new order's number comes back as a Long and is turned into an Int.
        val n = CcpuApi.creerCommandeFournisseur("redac", "Paul Girard", "12/11/2026", 1, 1, 1, 1).toInt()
        // Keeps, in declaration order, the statuses whose ordinal runs from 1 to jusqua's; each
        // one that has a server step below is taken in turn, and any other falls to else.
        val etapes = StatutCommandeFournisseur.entries.filter { it.ordinal in 1..jusqua.ordinal }
        for (s in etapes) when (s) {
            StatutCommandeFournisseur.ATTENTE_VERIFICATION ->
                CcpuApi.demanderVerification(n, "Paul GIRARD", Valideur("Louis Bernard", "louis.bernard@atelier.example", true, false))
            StatutCommandeFournisseur.ATTENTE_APPROBATION ->
                CcpuApi.demanderApprobation(n, "Louis BERNARD", Valideur("Sophie Durand", "sophie.durand@atelier.example", false, true))
            StatutCommandeFournisseur.APPROUVEE -> CcpuApi.approuverCommande(n, "Sophie DURAND")
            StatutCommandeFournisseur.ENVOYEE -> CcpuApi.envoiCommandeFournisseur(n)
            else -> Unit
        }
        n
    }

    /** The mails of the outbox since [avant], each as its raw text followed by its decoded base64 parts. */
    private fun mails(avant: Int): List<String> = boite.listFiles()!!.filter { it.name.endsWith(".eml") }.sortedBy { it.name }
        .drop(avant).map { f ->
            val brut = f.readText()
            // Captures the body of each part declared base64, after its remaining header lines and
            // the blank line that ends them; the MIME decoder skips the line breaks, and a body
            // that fails to decode adds an empty string.
            brut + Regex("base64\r\n(?:[^\r\n]+\r\n)*\r\n([A-Za-z0-9+/=\r\n]+)").findAll(brut)
                .joinToString("\n") { runCatching { String(Base64.getMimeDecoder().decode(it.groupValues[1])) }.getOrDefault("") }
        }

    private fun envoyes() = boite.listFiles()!!.count { it.name.endsWith(".eml") }

    /** Runs the dialog's send action (EnvoyerDemande) for [action] to [dest], as the signed-in user. */
    private fun transmettre(n: Int, action: ActionCommande, dest: Valideur): Valideur? {
        // Holds what the action passes to its callback, which is how the test learns who the
        // request went to.
        var transmis: Valideur? = null
        val envoiEnCours = mutableStateOf(false)
        val erreur = mutableStateOf<String?>(null)
        // Builds the action with fresh state, an already loaded empty offer list and a fixed
        // message, then invokes it; the work runs on Dispatchers.IO, away from the test thread.
        EnvoyerDemande(
            CoroutineScope(Dispatchers.IO), mutableStateOf<Valideur?>(dest), envoiEnCours, mutableStateOf(false),
            mutableStateOf(false), mutableStateOf<EtatOffres>(EtatOffres.Pretes(emptyList())), erreur, ouvrir(n), action,
            Session.utilisateur, formatNumeroCommande(n), GmailAuthBureau, "dernier_test", { transmis = it }, {},
            mutableStateOf<Valideur?>(null), mutableStateOf("Merci"),
        )()
        compose.waitUntil(20_000) { !envoiEnCours.value }
        // A failed send would leave its message here.
        assertEquals(null, erreur.value)
        return transmis
    }

    @Test
    fun `a writer asks a verifier by mail, the verifier asks an approver, and who may not approve gets no direct approval`() {
        val n = commande()
        // Mails already in the shared outbox, skipped when this test reads its own.
        val avant = envoyes()
        val louis = Valideur("Louis Bernard", "louis.bernard@atelier.example", true, false)
        connecte("redac")
        assertEquals(louis, transmettre(n, ActionCommande.DEMANDER_VALIDATION, louis))
        assertEquals(StatutCommandeFournisseur.ATTENTE_VERIFICATION, statut(n))
        // Exactly one new mail, and the trailing CRLF keeps a longer address from matching the To
        // header.
        assertTrue(mails(avant).single().contains("To: louis.bernard@atelier.example\r\n"))

        // The verifier is no approver: his window offers no direct approval, only the choice of an approver.
        connecte("verif")
        val cde = ouvrir(n)
        // The dialog is composed only to check what it offers a non-approver; the send itself goes
        // through transmettre.
        compose.setContent { DemandeValidationDialog(cde, ActionCommande.VERIFIER, onTransmise = {}, onDismiss = {}) }
        attendre("Qui doit approuver cette commande ?")
        compose.onNodeWithText("Vous êtes approbateur").assertDoesNotExist()
        compose.onNodeWithText("Vérifier et approuver").assertDoesNotExist()
        transmettre(n, ActionCommande.VERIFIER, Valideur("Sophie Durand", "sophie.durand@atelier.example", false, true))
        assertEquals(StatutCommandeFournisseur.ATTENTE_APPROBATION, statut(n))
        // Skips the writer's mail sent earlier in this test.
        val mail = mails(avant + 1).single()
        assertTrue(mail.contains("To: sophie.durand@atelier.example\r\n") && mail.contains("Vérifiée par : Louis Bernard"))
    }

    @Test
    fun `an approver verifies and approves in one step, and the writer is told who verified`() {
        // The order already waits for verification, as the writer's request leaves it.
        val n = commande(StatutCommandeFournisseur.ATTENTE_VERIFICATION)
        val avant = envoyes()
        // The admin account is an approver, so the verify dialog offers approval in the same step.
        connecte("admin")
        var termine by mutableStateOf(false)
        val cde = ouvrir(n)
        compose.setContent {
            DemandeValidationDialog(cde, ActionCommande.VERIFIER, onTransmise = {}, onDismiss = {}, onTerminee = { termine = true })
        }
        attendre("Vous êtes approbateur")
        compose.onNodeWithText("Vérifier et approuver").clic()
        compose.waitUntil(20_000) { termine }
        assertEquals(StatutCommandeFournisseur.APPROUVEE, statut(n))
        val mail = mails(avant).single()
        assertTrue(mail.contains("To: paul.girard@atelier.example\r\n"))
        // The verifier named in the writer's mail is the admin, Claire Petit.
        assertTrue(mail.contains("Vérifiée par : Claire Petit"))
    }

    @Test
    fun `the approver approves and the writer is mailed`() {
        // Already verified; the approb account is the approver Sophie Durand.
        val n = commande(StatutCommandeFournisseur.ATTENTE_APPROBATION)
        val avant = envoyes()
        connecte("approb")
        var approuvee by mutableStateOf(false)
        var termine by mutableStateOf(false)
        val cde = ouvrir(n)
        compose.setContent { ApprobationCommandeDialog(cde, { approuvee = true }, { termine = true }, {}) }
        attendre("Approuver")
        compose.onNodeWithText("Approuver").clic()
        compose.waitUntil(20_000) { termine }
        assertTrue(approuvee)
        assertEquals(StatutCommandeFournisseur.APPROUVEE, statut(n))
        val mail = mails(avant).single()
        assertTrue(mail.contains("To: paul.girard@atelier.example\r\n") && mail.contains("Sophie Durand a approuvé"))
    }

    @Test
    fun `the order goes to the supplier with its PDF and a chosen attachment, and is recorded as sent`() {
        val n = commande(StatutCommandeFournisseur.APPROUVEE)
        // Added on the server before the dialog opens, so it lists offre.txt among the pieces that
        // can be attached.
        runBlocking { CcpuApi.ajouterPieceJointeCommande("redac", n.toLong(), "offre", "Devis", "txt", "Offre 42".toByteArray()) }
        val avant = envoyes()
        connecte("redac")
        var confirme by mutableStateOf(false)
        val cde = ouvrir(n)
        compose.setContent { EnvoiCommandeDialog(cde, onConfirmer = { confirme = true }, onFermer = {}) }
        attendre("offre.txt")
        // The order's PDF is named from this prefix.
        attendre("Bon_de_commande_", substring = true)
        // Clicking the piece adds it to the mail, which the label confirms.
        compose.onNodeWithText("offre.txt").clic()
        attendre("Ajoutée au mail")
        compose.onNodeWithText("Envoyer au fournisseur").clic()
        compose.waitUntil(20_000) { confirme }
        assertEquals(StatutCommandeFournisseur.ENVOYEE, statut(n))
        val mail = mails(avant).single()
        assertTrue(mail.contains("To: commandes@aperam.example\r\n"))
        // "Offre 42" is only found because mails() appends each decoded base64 part to the raw
        // text.
        assertTrue(mail.contains("Content-Type: application/pdf;") && mail.contains("Offre 42"))
    }

    @Test
    fun `a partial delivery note keeps the order sent, a complete one with the Pas de BL PDF makes it received`() {
        val n = commande(StatutCommandeFournisseur.ENVOYEE)
        connecte("redac")
        val statuts = mutableListOf<StatutCommandeFournisseur>()
        val cde = ouvrir(n)
        // Collects each status the dialog reports, in order.
        compose.setContent { BonsLivraisonDialog(cde, onStatutCommande = { statuts += it }, onDismiss = {}) }
        attendre("Aucun bon de livraison", substring = true)
        compose.onNodeWithText("Ajouter un bon de livraison").clic()
        attendre("Nouveau bon de livraison")
        // The first editable field takes the delivery note's number.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("BL-7788")
        compose.onNodeWithText("Partielle").clic()
        compose.onNodeWithText("Enregistrer").clic()
        attendre("BL-7788")
        // A partial delivery leaves the order sent.
        assertEquals(StatutCommandeFournisseur.ENVOYEE, statut(n))

        compose.onNodeWithText("Ajouter un bon de livraison").clic()
        attendre("Nouveau bon de livraison")
        // Makes a PDF named after the order's number and takes it as the note's document.
        compose.onNodeWithText("Pas de BL").clic()
        attendre("Pas_de_BL_Cde_$n.pdf")
        compose.onNodeWithText("Enregistrer").clic()
        attendre("Complète")
        // The dialog reported ENVOYEE after the partial note, then RECEPTIONNEE after the complete
        // one.
        assertEquals(listOf(StatutCommandeFournisseur.ENVOYEE, StatutCommandeFournisseur.RECEPTIONNEE), statuts)
        assertEquals(StatutCommandeFournisseur.RECEPTIONNEE, statut(n))
        compose.onNodeWithText("Voir").assertExists()
    }

    @Test
    fun `pending attachments are saved with their name, type and extension, one without type stays, and a piece is deleted`() {
        val n = commande()
        connecte("redac")
        // The first piece has a type and the second has none.
        val aAjouter = mutableStateOf(listOf(
            PieceAAjouter(1, "devis fournisseur", "pdf", "%PDF-1.4".toByteArray(), ElementReference(2, "Devis")),
            PieceAAjouter(2, "photo", "png", byteArrayOf(1, 2, 3)),
        ))
        val chargements = mutableStateOf(0)
        val ajoutEnCours = mutableStateOf(false)
        // The upload goes through the given function to the API for order n; the last argument
        // counts list reloads.
        EnregistrerAjoutsAction(
            null, CoroutineScope(Dispatchers.IO), mutableStateOf(false), ajoutEnCours, aAjouter,
            { login, nom, type, ext, contenu -> CcpuApi.ajouterPieceJointeCommande(login, n.toLong(), nom, type, ext, contenu) },
            chargements,
        )()
        compose.waitUntil(15_000) { !ajoutEnCours.value }
        val piece = runBlocking { CcpuApi.piecesJointesCommande(n.toLong()) }.single()
        // The saved file name is the name, a dot and the extension; the type label comes from the
        // ElementReference.
        assertEquals(listOf("devis fournisseur.pdf", "Devis"), listOf(piece.nomFichier, piece.type))
        assertEquals("photo", aAjouter.value.single().nom)
        // The untyped piece stays pending with an error and is not sent.
        assertTrue(aAjouter.value.single().erreur != null)
        // One reload after the save.
        assertEquals(1, chargements.value)

        // The confirmed deletion of the window (supprimerPiece) removes the piece and reloads the list.
        val aSupprimer = mutableStateOf<PieceJointeCommande?>(piece)
        val suppression = mutableStateOf(false)
        supprimerPiece(
            CoroutineScope(Dispatchers.IO), suppression, mutableStateOf(null),
            { login, idPiece -> CcpuApi.supprimerPieceJointeCommande(login, n.toLong(), idPiece) }, aSupprimer, chargements, piece,
        )
        compose.waitUntil(15_000) { !suppression.value }
        // The deletion clears the piece awaiting confirmation and reloads the list a second time.
        assertEquals(listOf(null, 2), listOf(aSupprimer.value, chargements.value))
        assertTrue(runBlocking { CcpuApi.piecesJointesCommande(n.toLong()) }.isEmpty())
    }

    @Test
    fun `a document added while the others are being saved stays pending`() = runBlocking {
        // Keeps the upload suspended until the test releases it.
        val envoi = CompletableDeferred<Unit>()
        val aAjouter = mutableStateOf(listOf(PieceAAjouter(1, "devis", "pdf", byteArrayOf(1), ElementReference(2, "Devis"))))
        // coroutineScope returns only after the action's coroutines on this scope have finished.
        coroutineScope {
            EnregistrerAjoutsAction(
                null, this, mutableStateOf(false), mutableStateOf(false), aAjouter, { _, _, _, _, _ -> envoi.await() }, mutableStateOf(0),
            )()
            // Lets the action start and suspend in await before the new piece is added.
            yield()
            aAjouter.value += PieceAAjouter(2, "plan", "pdf", byteArrayOf(2), ElementReference(2, "Devis"))
            envoi.complete(Unit)
        }
        // Only the piece that was being saved leaves the list; the one added meanwhile stays
        // pending.
        assertEquals(listOf("plan"), aAjouter.value.map { it.nom })
    }
}
