/*
 * Loads a supplier purchase order from a web service and merges its full record into the app's
 * order model. ouvrirCommandeParNumero searches the order list by number, keeps the exact match
 * and hands it to ouvrirCommandeFournisseur. That method fetches the detail record, filters and
 * maps its lines, and copies the result over the order it was given. Several fields that come back
 * blank fall back to values already in that order, so callers should pass the most complete order
 * they hold.
 */
package com.quaneza.atelierpresto.data

import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.ContactFournisseur
import com.quaneza.atelierpresto.model.Devise
import com.quaneza.atelierpresto.model.LigneCommandeFournisseur
import com.quaneza.atelierpresto.model.ReferencesCommande
import com.quaneza.atelierpresto.model.ValidationCommande
import io.ktor.client.call.body
import io.ktor.client.request.get

class CcpuApi {
    /** Ouvre la commande par son seul numéro. */
    suspend fun ouvrirCommandeParNumero(idCommande: Long): CommandeFournisseur {
        // The search receives the number as text and may return several orders. The next line
        // therefore picks the exact numeric match, and with no match the call throws instead of
        // opening another order.
        val commandes = listeCommandesFournisseurs(numero = idCommande.toString())
        val commande = commandes.firstOrNull { it.numero == idCommande }
            ?: throw IllegalStateException("Commande $idCommande introuvable sur portail-commandes.example.")
        return ouvrirCommandeFournisseur(commande)
    }

    /** Récupère la fiche complète d'une commande. */
    suspend fun ouvrirCommandeFournisseur(commande: CommandeFournisseur): CommandeFournisseur {
        // The request identifies the order by its internal id, not by its displayed number.
        val fiche = tracked {
            client.get("https://portail-commandes.example/ws/commande.ashx") {
                url {
                    parameters.append("f", "charger_commande_achat")
                    parameters.append("idCommande", commande.id.toString())
                    parameters.append("idFournisseur", "")
                    parameters.append("numAffaire", "")
                    parameters.append("idDevise", "")
                }
            }.body<FicheCommandeFournisseurDto>()
        }
        // A false success flag raises an IllegalStateException carrying the server's message, or a
        // default message naming the order number when the server's message is blank.
        if (!fiche.succes) {
            throw IllegalStateException(fiche.messageErreur.ifBlank { "Commande ${commande.numero} introuvable." })
        }
        val fournisseur = fiche.fournisseur
        val livraison = fiche.livraison
        val workflow = fiche.workflow
        // Les lignes vides « Saisir ligne » du formulaire sont ignorées.
        val lignes = fiche.lignes
            .filterNot {
                // All three conditions must hold to drop a line. A line with that label but a
                // quantity of 2.0, or any non-zero price, is kept and mapped.
                it.quantite == 0.0 &&
                    it.prixUht == 0.0 &&
                    it.designation.trim().equals("Saisir ligne", ignoreCase = true)
            }
            .map { ligne ->
                LigneCommandeFournisseur(
                    id = "cfl-api-${ligne.idLigne}",
                    reference = ligne.ref.trim(),
                    designation = ouvrirCommandeFournisseurTexte(ligne.designation),
                    quantite = ligne.quantite,
                    prixUnitaireHt = ligne.prixUht,
                    remisePourcent = ligne.remise,
                )
            }
        // Ids of zero or below become null, so an idAffectation of 0 is stored as absent rather
        // than as a real reference.
        val references = ReferencesCommande(
            idFournisseur = fournisseur.idFournisseur.takeIf { it > 0 },
            idContactFournisseur = fournisseur.contact.idContact.takeIf { it > 0 },
            idSiteSociete = livraison.idSiteSociete.takeIf { it > 0 },
            idAffectation = fiche.idAffectation.takeIf { it > 0 },
        )
        // Runs of whitespace inside the name collapse to one space, so "A   B" becomes "A B".
        val contactNom = fournisseur.contact.nomComplet.trim()
            .replace(Regex("\\s+"), " ")
        // Empty parts are dropped before joining, so a supplier with no country yields two lines
        // and no trailing newline.
        val adresseFournisseur = listOf(
            ouvrirCommandeFournisseurTexte(fournisseur.adresse),
            ouvrirCommandeFournisseurLigneVille(fournisseur.codePostal, fournisseur.ville),
            fournisseur.pays.trim(),
        ).filter { it.isNotEmpty() }.joinToString("\n")
        // When every part is empty, the delivery address of the incoming order is kept.
        val adresseLivraison = listOf(
            livraison.nomSociete.trim(),
            ouvrirCommandeFournisseurTexte(livraison.adresse),
            ouvrirCommandeFournisseurLigneVille(livraison.codePostal, livraison.ville),
        ).filter { it.isNotEmpty() }.joinToString("\n").ifEmpty { commande.adresseLivraison }
        // Supplier, date, redactor and redactor email fall back to the incoming order when blank,
        // whereas numAffaire, observations and similar fields are overwritten even when blank.
        // verificationDemandeeA and approbationDemandeeA are not read from the record and are
        // carried over unchanged. idDevise keeps the raw currency value beside the parsed devise.
        return commande.copy(
            fournisseur = fournisseur.nom.trim().ifEmpty { commande.fournisseur },
            date = isoToFr(fiche.dateCommande).ifEmpty { commande.date },
            redacteur = workflow.redacteur.trim().ifEmpty { commande.redacteur },
            emailRedacteur = workflow.adresseMailRedacteur.trim().ifEmpty { commande.emailRedacteur },
            lignes = lignes,
            numAffaire = fiche.numAffaire.trim(),
            libelleAffectation = fiche.libelleAffectation.trim(),
            refFournisseur = fiche.refFournisseur.trim(),
            dateLivraisonPrevue = isoToFr(fiche.dateLivraisonPrevue),
            observations = ouvrirCommandeFournisseurTexte(fiche.observations),
            devise = Devise.depuisApi(fiche.devise),
            contact = ContactFournisseur(
                nom = contactNom,
                email = fournisseur.contact.email.trim(),
                telephone = fournisseur.contact.telephone.trim(),
            ),
            adresseFournisseur = adresseFournisseur,
            adresseLivraison = adresseLivraison,
            journal = journalWorkflow(fiche.dateCommande, workflow, commande.journal),
            totalHt = fiche.totalHt,
            idDevise = fiche.devise,
            references = references,
            validation = ValidationCommande(
                dateCreation = workflow.dateHeureRedaction.trim(),
                verificationDemandeeA = commande.validation.verificationDemandeeA,
                verificateur = workflow.verificateur.trim(),
                dateVerification = workflow.dateHeureVerification.trim(),
                approbationDemandeeA = commande.validation.approbationDemandeeA,
                validateur = workflow.approbateur.trim(),
                dateValidation = workflow.dateHeureApprobation.trim(),
                envoyePar = workflow.expediteurMail.trim(),
                dateEnvoi = workflow.dateHeureEnvoiMail.trim(),
            ),
        )
    }
}
