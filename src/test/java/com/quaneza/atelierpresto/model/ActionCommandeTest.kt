/*
 * Checks ActionCommande's workflow rules on orders built in memory: which actions are refused and
 * why, what applying them does to the status, validation record and journal, who may be offered as
 * the next validator, and how line totals and editability are worked out. Users are built with
 * role flags, and an order's writer is matched against a user's full name.
 */
package com.quaneza.atelierpresto.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The workflow rules of ActionCommande and the totals and editability of an order. */
class ActionCommandeTest {
    /**
     * Full name built from first and last name equals the default writer of commande(), so this
     * user counts as the order's writer.
     */
    private val redacteur = Utilisateur("redac", "Girard", "Paul", redacteur = true)
    private val verificateur = Utilisateur("verif", "Bernard", "Louis", verificateur = true, redacteur = true)
    private val approbateur = Utilisateur("approb", "Durand", "Sophie", approbateur = true)
    private val admin = Utilisateur("admin", "Petit", "Claire", redacteur = true, verificateur = true,
        approbateur = true, droitModif = true, administrateur = true)

    /**
     * One line of 2 × 10, so orders built here pass the at-least-one-line rule unless lines are
     * replaced.
     */
    private fun commande(statut: StatutCommandeFournisseur, redigeePar: String = "Paul Girard") = CommandeFournisseur(
        "cmd-api-1", 1, "Aperam Stainless", "02/11/2026", redigeePar, statut,
        lignes = listOf(LigneCommandeFournisseur("l1", "TOL", "Tôle", 2.0, 10.0)),
    )

    @Test
    fun `an action is refused by status first, then by role, and nobody verifies their own order`() {
        val brouillon = commande(StatutCommandeFournisseur.EN_REDACTION)
        val aVerifier = commande(StatutCommandeFournisseur.ATTENTE_VERIFICATION)
        // The status is checked first: the refusal comes out even with no connected user.
        assertEquals("Impossible au statut « Attente de vérification »", ActionCommande.DEMANDER_VALIDATION.refus(aVerifier, null))
        assertEquals("Aucun utilisateur connecté", ActionCommande.DEMANDER_VALIDATION.refus(brouillon, null))
        // A line with only an id counts as no line.
        assertEquals("Ajoutez au moins une ligne",
            ActionCommande.DEMANDER_VALIDATION.refus(brouillon.copy(lignes = listOf(LigneCommandeFournisseur("l"))), redacteur))
        // A blank supplier name is refused like a missing one.
        assertEquals("Renseignez le fournisseur", ActionCommande.DEMANDER_VALIDATION.refus(brouillon.copy(fournisseur = " "), redacteur))
        assertNull(ActionCommande.DEMANDER_VALIDATION.refus(brouillon, redacteur))

        assertEquals("Réservé aux vérificateurs", ActionCommande.VERIFIER.refus(aVerifier, redacteur))
        // The verifier here is also the order's writer, which is refused.
        assertEquals("Le rédacteur ne peut pas vérifier sa propre commande",
            ActionCommande.VERIFIER.refus(commande(StatutCommandeFournisseur.ATTENTE_VERIFICATION, "Louis Bernard"), verificateur))
        assertNull(ActionCommande.VERIFIER.refus(aVerifier, verificateur))
        // The administrator passes although the order names them as writer.
        assertNull(ActionCommande.VERIFIER.refus(commande(StatutCommandeFournisseur.ATTENTE_VERIFICATION, "Claire Petit"), admin))

        val aApprouver = commande(StatutCommandeFournisseur.ATTENTE_APPROBATION)
        assertEquals("Réservé aux approbateurs", ActionCommande.APPROUVER.refus(aApprouver, verificateur))
        assertNull(ActionCommande.APPROUVER.refus(aApprouver, approbateur))

        val autreRedacteur = Utilisateur("r2", "Roux", "Anne", redacteur = true)
        // Another writer is refused; only the order's own writer and the validators may cancel.
        assertEquals("Réservé au rédacteur, aux vérificateurs et aux approbateurs", ActionCommande.ANNULER.refus(brouillon, autreRedacteur))
        assertNull(ActionCommande.ANNULER.refus(brouillon, redacteur))
        assertNull(ActionCommande.RETOUR_REDACTION.refus(aApprouver, approbateur))
        // possible checks the status alone, with no user.
        assertFalse(ActionCommande.ANNULER.possible(commande(StatutCommandeFournisseur.RECEPTIONNEE)))
        assertFalse(ActionCommande.RETOUR_REDACTION.possible(commande(StatutCommandeFournisseur.ENVOYEE)))
    }

    @Test
    fun `applying actions fills the validation record and the journal, back to draft clears it, a resend keeps the status`() {
        // Each step names the person the order is passed to next, which is written into the
        // validation record.
        val demandee = ActionCommande.DEMANDER_VALIDATION.appliquer(commande(StatutCommandeFournisseur.EN_REDACTION), "Paul Girard", "03/11/2026 à 09:00", "Louis Bernard")
        val verifiee = ActionCommande.VERIFIER.appliquer(demandee, "Louis Bernard", "03/11/2026 à 10:00", "Sophie Durand")
        val approuvee = ActionCommande.APPROUVER.appliquer(verifiee, "Sophie Durand", "03/11/2026 à 11:00")
        assertEquals(StatutCommandeFournisseur.APPROUVEE, approuvee.statut)
        assertEquals(
            ValidationCommande("03/11/2026 à 09:00", "Louis Bernard", "Louis Bernard", "03/11/2026 à 10:00", "Sophie Durand", "Sophie Durand", "03/11/2026 à 11:00"),
            approuvee.validation,
        )
        assertEquals(
            EvenementCommande("03/11/2026 à 09:00", "Paul Girard", "Demande de validation (En rédaction → Attente de vérification) · transmise à Louis Bernard"),
            approuvee.journal.first(),
        )
        // One journal entry per applied action.
        assertEquals(3, approuvee.journal.size)

        val envoyee = ActionCommande.ENVOYER.appliquer(approuvee, "Claire Petit", "04/11/2026 à 08:00")
        val renvoyee = ActionCommande.ENVOYER.appliquer(envoyee, "Claire Petit", "05/11/2026 à 08:00")
        assertEquals(StatutCommandeFournisseur.ENVOYEE, renvoyee.statut)
        // Sending an order that is already sent keeps its status, logs a resend and updates the
        // send time.
        assertEquals("Renvoi au fournisseur (Envoyée)", renvoyee.journal.last().texte)
        assertEquals("05/11/2026 à 08:00", renvoyee.validation.commandeEnvoyeeLe)

        // Back to draft resets the validation record to its defaults.
        val retour = ActionCommande.RETOUR_REDACTION.appliquer(approuvee, "Sophie Durand", "03/11/2026 à 12:00")
        assertEquals(StatutCommandeFournisseur.EN_REDACTION, retour.statut)
        assertEquals(ValidationCommande(), retour.validation)
    }

    @Test
    fun `validators offered are the holders of the role, never the requester but an administrator asking`() {
        val valideurs = listOf(
            Valideur("Louis Bernard", "verif@example", verificateur = true, approbateur = false),
            Valideur("Claire Petit", "admin@example", verificateur = true, approbateur = true),
            Valideur("Sophie Durand", "approb@example", verificateur = false, approbateur = true),
        )
        // Upper case and a trailing space still match the verifier's own address, so the requester
        // is left out of the verifiers offered.
        val verificateurAvecMail = verificateur.copy(email = "VERIF@example ")
        assertEquals(listOf("Claire Petit"), ActionCommande.DEMANDER_VALIDATION.destinatairesPossibles(valideurs, verificateurAvecMail).map { it.nom })
        // The administrator asking is not excluded, so both verifiers are offered.
        assertEquals(listOf("Louis Bernard", "Claire Petit"), ActionCommande.DEMANDER_VALIDATION.destinatairesPossibles(valideurs, admin).map { it.nom })
        // Verifying offers the approvers.
        assertEquals(listOf("Sophie Durand"), ActionCommande.VERIFIER.destinatairesPossibles(valideurs, admin).map { it.nom })
    }

    @Test
    fun `totals apply the discount and fall back to the server figure, only drafts are editable but for the modification right`() {
        val ligne = LigneCommandeFournisseur("l", quantite = 10.0, prixHtUnite = 5.0, remise = 20.0)
        // 10 × 5 = 50 less 20 % gives 40.
        assertEquals(40.0, ligne.totalHt, 1e-9)
        val c = commande(StatutCommandeFournisseur.EN_REDACTION).copy(lignes = listOf(ligne, ligne.copy(id = "l2", remise = 0.0)), totalHtServeur = 1.0)
        // 40 + 50 = 90; the server figure is ignored while there are lines.
        assertEquals(90.0, c.totalHt, 1e-9)
        // With no lines the total falls back to the server figure.
        assertEquals(1.0, c.copy(lignes = emptyList()).totalHt, 1e-9)

        // A draft is editable even with no user.
        assertTrue(c.modifiablePar(null))
        val approuvee = c.copy(statut = StatutCommandeFournisseur.APPROUVEE)
        assertFalse(approuvee.modifiablePar(verificateur))
        assertTrue(approuvee.modifiablePar(admin))
        // A cancelled order stays locked even for the modification right.
        assertFalse(c.copy(statut = StatutCommandeFournisseur.ANNULEE).modifiablePar(admin))
    }
}
