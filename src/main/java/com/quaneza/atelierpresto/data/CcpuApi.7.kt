/*
 * Wraps the supplier-order server calls for delivery notes and order validation as suspend
 * functions. Each one builds a JSON body or a query, runs the call inside tracked, and turns a
 * ResponseException into an IllegalStateException. That exception carries the server's fault text
 * from faultString, or "Erreur serveur (status)" when there is none, and keeps the original
 * exception as its cause. Replies to write calls are passed to verifierReponse with a refusal
 * message suited to the caller. Dates are converted between French and ISO form, and PDFs travel
 * as Base64 text.
 */
package com.quaneza.atelierpresto.data

import com.quaneza.atelierpresto.model.BonLivraison
import com.quaneza.atelierpresto.model.NouveauBonLivraison
import com.quaneza.atelierpresto.model.StatutCommandeFournisseur
import com.quaneza.atelierpresto.model.Valideur
import io.ktor.client.plugins.ResponseException
import kotlin.io.encoding.Base64
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * Appels HTTP vers le module commande fournisseur.
 *
 * En cas d'échec serveur, les fonctions lèvent une [IllegalStateException] portant le message
 * renvoyé par le serveur, ou à défaut le code HTTP.
 */
object CcpuApi {

    // ---------------------------------------------------------------------------------------------
    // Bons de livraison
    // ---------------------------------------------------------------------------------------------

    suspend fun bonsLivraisonCommande(idCommande: Int): List<BonLivraison> {
        // For example, a 500 reply with no fault text becomes an IllegalStateException whose
        // message is "Erreur serveur (500)".
        val dtos = try {
            tracked { listeBonsLivraison(idCommande) }
        } catch (e: ResponseException) {
            val upstream = faultString(e)
            throw IllegalStateException(upstream ?: "Erreur serveur (${e.response.status.value})", e)
        }
        return dtos.map { bl ->
            val base64 = bl.buffPdf.filterNot { it.isWhitespace() }
            // Text fields are trimmed. An empty payload gives a null pdf, and a payload that still
            // fails to decode also gives null, so one bad PDF does not fail the whole list.
            BonLivraison(
                idBl = bl.idBl,
                numero = bl.numBl.trim(),
                date = isoToFr(bl.dateAjout),
                verificateur = bl.verificateur.trim(),
                approbateur = bl.approbateur.trim(),
                dateApprobation = isoToFr(bl.dateApprobation),
                etat = bl.etat.trim(),
                pdf = if (base64.isEmpty()) null else runCatching { Base64.decode(base64) }.getOrNull(),
            )
        }
    }

    /**
     * Ajout d'un bon de livraison. Lève en cas d'échec serveur.
     * Renvoie le statut de commande renvoyé par le serveur ; [null] s'il est absent de la réponse.
     */
    suspend fun ajouterBonLivraison(
        idCommande: Int,
        bl: NouveauBonLivraison,
    ): StatutCommandeFournisseur? {
        val corps = buildJsonObject {
            put("idcommande", idCommande)
            put("num_bl", bl.numero.trim())
            put("date_reception", frToIso(bl.dateReception))
            put("verificateur", bl.verificateur.trim())
            // The boolean partielle flag is sent as the literal state "Partielle" or "Complète".
            put("etat", if (bl.partielle) "Partielle" else "Complète")
            // A missing file name or PDF is sent as an empty string, so both keys are always
            // present in the body.
            put("nom_fichier", bl.nomFichier ?: "")
            put("buff_pdf", bl.pdf?.let { Base64.encode(it) } ?: "")
        }.toString()
        val reponse = try {
            tracked(save = true) { sendBonLivraison(corps) }
        } catch (e: ResponseException) {
            val upstream = faultString(e)
            throw IllegalStateException(upstream ?: "Erreur serveur (${e.response.status.value})", e)
        }
        val json = verifierReponse(reponse, "L'ajout du bon de livraison a été refusé par le serveur.")
        // A status is read only when statut_commande is a JSON primitive. A missing reply, a
        // missing key, a non-primitive value or JSON null all give null, and any other value is
        // mapped through statutEnCours.
        return (json?.get("statut_commande") as? JsonPrimitive)?.contentOrNull?.let(::statutEnCours)
    }

    // ---------------------------------------------------------------------------------------------
    // Processus de validation : demande_verification_commande / demande_approbation_commande.
    // ---------------------------------------------------------------------------------------------

    suspend fun demanderVerification(idCommande: Int, demandeur: String, destinataire: Valideur) {
        // Verification and approval requests share demanderValidation and differ only in the
        // endpoint name, the role field and the wording of the message.
        demanderValidation("demande_verification_commande", "verificateur", idCommande, demandeur, destinataire, "de vérification")
    }

    suspend fun demanderApprobation(idCommande: Int, demandeur: String, destinataire: Valideur) {
        demanderValidation("demande_approbation_commande", "approbateur", idCommande, demandeur, destinataire, "d'approbation")
    }

    /**
     * Approbation d'une commande. Lève en cas d'échec serveur.
     */
    suspend fun approuverCommande(idCommande: Int, approbateur: String) {
        val corps = buildJsonObject {
            put("idcommande", idCommande)
            put("approbateur", approbateur.trim())
        }.toString()
        val reponse = try {
            tracked(save = true) { sendApprobation(corps) }
        } catch (e: ResponseException) {
            val upstream = faultString(e)
            throw IllegalStateException(upstream ?: "Erreur serveur (${e.response.status.value})", e)
        }
        // The parsed reply is discarded, and the call is kept only for its check of the response
        // against the refusal message.
        verifierReponse(reponse, "L'approbation de la commande $idCommande a été refusée par le serveur.")
    }

}
