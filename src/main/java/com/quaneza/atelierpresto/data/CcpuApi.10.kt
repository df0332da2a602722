/*
 * Turns server data on price requests into model objects. listeDemandesPrix posts a JSON filter
 * body and maps each returned entry to a summary DemandePrix. ficheDemandePrix fetches one request
 * by id and builds its header, lines and consulted suppliers. Both wrap the fetch in tracked and
 * rethrow a ResponseException as an IllegalStateException. Ids of zero or below become null, and
 * text fields are trimmed.
 */
package com.quaneza.atelierpresto.data

import com.quaneza.atelierpresto.model.DemandePrix
import com.quaneza.atelierpresto.model.FournisseurConsulte
import com.quaneza.atelierpresto.model.LigneDemandePrix
import com.quaneza.atelierpresto.model.StatutDemandePrix
import io.ktor.client.plugins.ResponseException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object CcpuApi {

    // --- Demandes de prix -----------------------------------------------------------------

    // Appel JSON des demandes de prix : recherche texte libre, rédacteur et statut facultatifs.
    suspend fun listeDemandesPrix(
        recherche: String = "",
        redacteur: String = "",
        statut: StatutDemandePrix? = null,
    ): List<DemandePrix> {
        // All three keys are always sent: blank filters go as trimmed strings and a null status as
        // "", so " Dupont " becomes "Dupont".
        val body = buildJsonObject {
            put("recherche", recherche.trim())
            put("redacteur", redacteur.trim())
            put("statut", statut?.api ?: "")
        }.toString()
        val liste = try {
            tracked { fetchDemandesPrixListe(body) }
        } catch (e: ResponseException) {
            // The original exception is kept as the cause; when faultString returns null, a 500
            // response gives the message "Erreur serveur (500)".
            throw IllegalStateException(faultString(e) ?: "Erreur serveur (${e.response.status.value})", e)
        }
        // An idCommande of 0 or below maps to null, so callers test for presence instead of
        // comparing with zero.
        return liste.map { dto ->
            DemandePrix(
                idDemande = dto.idDemande,
                dateDemande = isoToFr(dto.dateDemande),
                objet = dto.objet.trim(),
                affaire = dto.affaire.trim(),
                redacteur = dto.redacteur.trim(),
                statut = StatutDemandePrix.depuisApi(dto.statut),
                idCommande = dto.idCommande?.takeIf { it > 0 },
                nbFournisseurs = dto.nbFournisseurs,
                nbEnvois = dto.nbEnvois,
            )
        }
    }

    // Appel JSON du détail d'une demande de prix : en-tête, lignes et récapitulatif des
    // consultations fournisseurs (contact, date d'envoi).
    suspend fun ficheDemandePrix(idDemande: Long): DemandePrix {
        val dto = try {
            tracked { fetchFicheDemandePrix(idDemande) }
        } catch (e: ResponseException) {
            throw IllegalStateException(faultString(e) ?: "Erreur serveur (${e.response.status.value})", e)
        }
        // Each line id gets a prefix, so idLigne 42 gives id "api-42", while idLigne keeps the raw
        // number.
        val lignes = dto.lignes.map { ligne ->
            LigneDemandePrix(
                id = "api-${ligne.idLigne}",
                idLigne = ligne.idLigne,
                refArticle = ligne.ref.trim(),
                designation = ficheDemandePrixTexte(ligne.designation),
                quantite = ligne.quantite,
            )
        }
        // idContact is set to null unless it is positive, and dateEnvoi goes through dateHeureFr,
        // while the request's own dates go through isoToFr.
        val fournisseurs = dto.fournisseurs.map { f ->
            FournisseurConsulte(
                idFournisseur = f.idFournisseur,
                nom = f.nom.trim(),
                idContact = f.idContact?.takeIf { it > 0 },
                emailContact = f.emailContact.trim(),
                dateEnvoi = dateHeureFr(f.dateEnvoi),
            )
        }
        // Imputation, desired reply date, observations, lines and suppliers are filled only here;
        // listeDemandesPrix does not set them.
        return DemandePrix(
            // Id de la fiche s'il est positif, sinon l'id demandé.
            idDemande = dto.idDemande.takeIf { it > 0 } ?: idDemande,
            dateDemande = isoToFr(dto.dateDemande),
            objet = dto.objet.trim(),
            affaire = dto.affaire.trim(),
            idImputation = dto.idImputation?.takeIf { it > 0 },
            dateReponseSouhaitee = isoToFr(dto.dateReponseSouhaitee),
            observations = ficheDemandePrixTexte(dto.observations),
            redacteur = dto.redacteur.trim(),
            statut = StatutDemandePrix.depuisApi(dto.statut),
            idCommande = dto.idCommande?.takeIf { it > 0 },
            lignes = lignes,
            fournisseurs = fournisseurs,
        )
    }

}
