/*
 * Calls CcpuApi's jobs against a local server whose address is set in a system property before the
 * first call: login checks, supplier order creation, saving, filtering and reopening, price
 * request save and update, and sheet certificate storage. Each test writes through one call and
 * reads back through another, so it checks both directions of the mapping between model objects
 * and the server's data. Values created by one test stay on the server for the rest of the run.
 */
package com.quaneza.atelierpresto.data

import com.quaneza.atelierpresto.model.ContactFournisseur
import com.quaneza.atelierpresto.model.DemandePrix
import com.quaneza.atelierpresto.model.Devise
import com.quaneza.atelierpresto.model.FournisseurConsulte
import com.quaneza.atelierpresto.model.LigneCommandeFournisseur
import com.quaneza.atelierpresto.model.LigneDemandePrix
import com.quaneza.atelierpresto.model.ReferencesCommande
import com.quaneza.atelierpresto.model.ResultatConnexion
import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.model.StatutCommandeFournisseur
import com.quaneza.atelierpresto.model.StatutDemandePrix
import com.quaneza.atelierpresto.model.ToleCategory
import com.quaneza.atelierpresto.model.ToleCertif
import com.quaneza.atelierpresto.model.ToleItem
import com.quaneza.stubs.CcpuApiStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** The jobs of CcpuApi, through the setting `ccpu.api.url`, against the API stand-in of stubs/. */
class CcpuApiTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun demarrer() {
            // Set before CcpuApi is first used: BASE_URL is read once.
            if (System.getProperty("ccpu.api.url") == null) System.setProperty("ccpu.api.url", CcpuApiStandIn.start(0).url)
        }
    }

    @Test
    fun `login accepted, wrong password and disabled account refused, session re-check without password`() = runBlocking {
        // Surrounding spaces in the login are accepted, so the identifier is trimmed before
        // checking.
        val accepte = CcpuApi.connecter(" redac ", "redac") as ResultatConnexion.Autorise
        assertEquals("Paul Girard", accepte.utilisateur.nomComplet)
        assertTrue(accepte.utilisateur.redacteur)
        assertFalse(accepte.utilisateur.administrateur)
        assertEquals(ResultatConnexion.Refuse("Identifiant ou mot de passe incorrect."), CcpuApi.connecter("redac", "redac2"))
        assertEquals(ResultatConnexion.Refuse("Ce compte est désactivé."), CcpuApi.connecter("ancien", "ancien"))
        // With verification = true a null password re-checks an existing session.
        assertTrue(CcpuApi.connecter("admin", null, verification = true) is ResultatConnexion.Autorise)
    }

    @Test
    fun `order created, saved with lines, found by the list filters and reopened whole`() = runBlocking {
        // The four trailing numbers come back as the order's references.
        val numero = CcpuApi.creerCommandeFournisseur("redac", "Paul Girard", "05/11/2026", 3, 4, 2, 1)
        val nouvelle = CcpuApi.ouvrirCommandeParNumero(numero)
        assertEquals(StatutCommandeFournisseur.EN_REDACTION, nouvelle.statut)
        CcpuApi.enregistrerCommandeFournisseur(
            "redac",
            nouvelle.copy(
                affaire = "AFF-77", refFournisseur = "DEV-12", dateLivraison = "20/11/2026",
                observations = "Appeler avant livraison", devise = Devise.DOLLAR,
                lignes = listOf(
                    LigneCommandeFournisseur("l1", "TOL-P265-12", "Tôle P265GH\nép. 12 mm", 3.0, 356.0, 5.0),
                    LigneCommandeFournisseur("l2"), // entièrement vide : pas envoyée
                ),
            ),
        )
        // The supplier filter is given in lower case while the order reads back capitalized, so
        // the match ignores case.
        val trouvees = CcpuApi.listeCommandesFournisseurs(acheteur = "Paul Girard", affaire = "AFF-77", fournisseur = "industeel")
        assertEquals(listOf(numero), trouvees.map { it.numero.toLong() })
        assertTrue(CcpuApi.listeCommandesFournisseurs(affaire = "AFF-77", fournisseur = "Aperam").isEmpty())

        // Reopening from the list entry returns the whole order, including the supplier contact
        // that was never sent.
        val ouverte = CcpuApi.ouvrirCommandeFournisseur(trouvees.single())
        assertEquals("Industeel", ouverte.fournisseur)
        assertEquals("05/11/2026", ouverte.date)
        assertEquals("20/11/2026", ouverte.dateLivraison)
        assertEquals(listOf("AFF-77", "DEV-12", "Appeler avant livraison", "Stock atelier"),
            listOf(ouverte.affaire, ouverte.refFournisseur, ouverte.observations, ouverte.affectation))
        assertEquals(Devise.DOLLAR, ouverte.devise)
        assertEquals(ReferencesCommande(3, 4, 2, 1), ouverte.references)
        assertEquals(ContactFournisseur("Service ADV", "adv@industeel.example", "01 00 00 00 03"), ouverte.contact)
        val ligne = ouverte.lignes.single()
        // The line's local id is replaced by one the server assigns.
        assertTrue(ligne.id.startsWith("cfl-api-"))
        assertEquals(LigneCommandeFournisseur(ligne.id, "TOL-P265-12", "Tôle P265GH\nép. 12 mm", 3.0, 356.0, 5.0), ligne)
        // The total is 3 × 356 = 1068 less 5 %, giving 1014.6.
        assertEquals(1014.6, ouverte.totalHt, 0.001)

        // assertThrows takes a plain function, so the suspend call runs inside its own
        // runBlocking.
        val e = assertThrows(IllegalStateException::class.java) { runBlocking { CcpuApi.ouvrirCommandeParNumero(1) } }
        assertEquals("Commande 1 introuvable sur portail-commandes.example.", e.message)
    }

    @Test
    fun `price request saved, reopened, changed and found by the list filters`() = runBlocking {
        val demande = DemandePrix(
            objet = "Écrous 7L", affaire = "AFF-9", idImputation = 3, dateReponseSouhaitee = "15/12/2026",
            observations = "Ligne 1\nLigne 2", redacteur = "Louis Bernard",
            lignes = listOf(LigneDemandePrix("n1", ref = "E16-7L", designation = "Ecrou M16 ASTM A194-7L", quantite = 300.0), LigneDemandePrix("n2")),
            fournisseurs = listOf(FournisseurConsulte(4, "Fixations Normandie", idContact = 5)),
        )
        // The second, empty line is not sent, so the request reads back with one line.
        val id = CcpuApi.enregistrerDemandePrix("verif", demande)
        val relue = CcpuApi.ficheDemandePrix(id)
        assertEquals(id, relue.id)
        assertEquals(listOf("Écrous 7L", "AFF-9", "15/12/2026", "Ligne 1\nLigne 2", "Louis Bernard"),
            listOf(relue.objet, relue.affaire, relue.dateReponseSouhaitee, relue.observations, relue.redacteur))
        assertEquals(3L, relue.idImputation)
        assertEquals(StatutDemandePrix.EN_REDACTION, relue.statut)
        assertEquals(listOf(Triple("E16-7L", "Ecrou M16 ASTM A194-7L", 300.0)), relue.lignes.map { Triple(it.ref, it.designation, it.quantite) })
        // The consulted supplier reads back with its contact's mail address filled in from the
        // contact id.
        assertEquals(FournisseurConsulte(4, "Fixations Normandie", 5, "contact@fixations.example", ""), relue.fournisseurs.single())

        // Saving a request that already carries an id updates it and returns the same id.
        assertEquals(id, CcpuApi.enregistrerDemandePrix("verif", relue.copy(objet = "Écrous 7L et tiges L7")))
        assertEquals("Écrous 7L et tiges L7", CcpuApi.ficheDemandePrix(id).objet)
        // The search text only matches the new subject, so the list reflects the update.
        assertEquals(listOf(id), CcpuApi.listeDemandesPrix(recherche = "tiges L7", statut = StatutDemandePrix.EN_REDACTION).map { it.id })
    }

    @Test
    fun `sheet certificate saved, read back whole, listed, then unchecked`() = runBlocking {
        val pdf = "%PDF-1.4 certificat P265".encodeToByteArray()
        val tole = ToleItem(
            id = "", repere = "12A1-LY", noCommande = "19152", dateCommande = "02/11/2026", dateLivraison = "09/11/2026",
            noCoulee = "C-55", noOrdre = "OF-9", site = SiteImputation.LYON, nuance = ToleCategory.MULTI_6, epaisseur = 12,
            nbrePlaques = 3, dimension = "2500 X 1250", poidsPlaqueKg = 294.0, poidsTotalCdeKg = 882.0, noBl = "BL-1",
            prixHtTonnes = 1210.0, prixVenteMinKg = 1.573, isHorsStock = true, certifP275 = false, certifA516 = false,
        )
        // Saving with an empty id creates the sheet and returns it with a server-assigned id.
        val enregistree = CcpuApi.saveTole(tole, mapOf(ToleCertif.P265 to pdf))
        assertTrue(enregistree.id.startsWith("ccpu-"))

        // Relu sur un item vide : chaque valeur vient du serveur.
        val vide = ToleItem(enregistree.id, "", "", "", "", "", "", epaisseur = 0, nbrePlaques = 0, dimension = "",
            poidsPlaqueKg = 0.0, poidsTotalCdeKg = 0.0, noBl = "", prixHtTonnes = 0.0, prixVenteMinKg = 0.0)
        val certif = CcpuApi.certifTole(vide)!!
        assertEquals(enregistree, certif.item)
        assertArrayEquals(pdf, certif.pdfs[ToleCertif.P265])
        assertEquals(setOf(ToleCertif.P265), certif.pdfs.keys)
        assertTrue(CcpuApi.listToles(ToleCategory.MULTI_6, SiteImputation.LYON).any { it.id == enregistree.id && it.repere == "12A1-LY" })

        // Saving with the P265 flag cleared and no PDFs removes the stored certificate.
        CcpuApi.saveTole(certif.item.copy(certifP265 = false))
        assertTrue(CcpuApi.certifTole(vide)!!.pdfs.isEmpty())
    }
}
