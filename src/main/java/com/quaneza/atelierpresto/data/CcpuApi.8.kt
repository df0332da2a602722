/*
 * Sends validation requests, supplier order cancellations and dispatch records, and fetches
 * purchase-order PDFs and attachment lists from the server. Each call runs its request inside
 * tracked and turns a ktor ResponseException into an IllegalStateException. The exception's
 * message comes from faultString or, failing that, the HTTP status code. The reply body is then
 * checked: JSON replies go through verifierReponse, which throws when the server signals a
 * refusal, and PDF bytes go through verifierPdf.
 */
package com.quaneza.atelierpresto.data

import com.quaneza.atelierpresto.model.PieceJointeCommande
import com.quaneza.atelierpresto.model.Valideur
import io.ktor.client.plugins.ResponseException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

object CcpuApi {

    // ── Validation / suivi ────────────────────────────────────────────────────

    /**
     * Envoie à [endpoint] une demande de validation pour la commande [idCommande] : le demandeur
     * est rangé sous la clef [role], l'adresse du destinataire sous `email_<role>`.
     * [nature] ne sert qu'au message d'erreur.
     */
    private suspend fun demanderValidation(
        endpoint: String,
        role: String,
        idCommande: Int,
        demandeur: String,
        destinataire: Valideur,
        nature: String
    ) {
        // For example, role "valideur", idCommande 42 and demandeur " abc " give
        // {"idcommande":42,"valideur":"abc","email_valideur":<destinataire.email>}. Only the
        // requester's name is trimmed.
        val payload = buildJsonObject {
            put("idcommande", idCommande)
            put(role, demandeur.trim())
            put("email_$role", destinataire.email)
        }.toString()
        val body = try {
            tracked(true) { demanderValidationBody(endpoint, payload) }
        } catch (e: ResponseException) {
            // The ResponseException is kept as the cause. Without a fault string the message
            // reads, for example, "Erreur serveur (500)".
            throw IllegalStateException(
                faultString(e) ?: "Erreur serveur (${e.response.status.value})", e
            )
        }
        // The returned object is ignored here, so a body that is not JSON is accepted without
        // error.
        verifierReponse(body,
            "La demande $nature de la commande $idCommande a été refusée par le serveur."
        )
    }

    /**
     * Lit la réponse JSON du serveur (objet, ou tableau dont le premier élément est un objet) et
     * lève une erreur si elle signale un refus, avec le message du serveur ou [messageDefaut].
     * Renvoie null si la réponse n'est pas du JSON.
     */
    private fun verifierReponse(body: String, messageDefaut: String): JsonObject? {
        // A parse failure yields null instead of throwing, so any non-JSON reply counts as
        // success.
        val element = runCatching { Json.parseToJsonElement(body.trim()) }.getOrNull()
            ?: return null
        // For an array, only the first element is examined. An empty array, or one whose first
        // element is not an object, leaves objet null.
        val objet = when (element) {
            is JsonObject -> element
            is JsonArray -> element.firstOrNull() as? JsonObject
            else -> null
        }
        // A refusal under any one of the four key spellings fails the call. Absent keys pass null
        // to verifierReponseRefus.
        val echec = if (objet != null) {
            listOf("Succes", "succes", "Success", "success").any {
                verifierReponseRefus(objet[it] as? JsonPrimitive)
            }
        } else {
            // With no object, the top-level element itself is tested, but only when it is a
            // primitive. An array without a leading object passes null.
            verifierReponseRefus(element as? JsonPrimitive)
        }
        if (echec) {
            // The first of these keys with non-blank trimmed text wins, in the order listed. When
            // objet is null, no message is found and messageDefaut is used.
            val msg = listOf("MessageErreur", "sMessage", "message").firstNotNullOfOrNull {
                (objet?.get(it) as? JsonPrimitive)?.contentOrNull?.trim()?.ifEmpty { null }
            }
            throw IllegalStateException(msg ?: messageDefaut)
        }
        return objet
    }

    /** Convertit une date `jj/mm/aaaa` en `aaaa-mm-jj` ; toute autre forme est renvoyée telle quelle. */
    private fun frToIso(date: String): String {
        // The parts are neither validated nor padded, so "1/2/3" becomes "3-2-1". A string with
        // two or four slashes comes back trimmed but otherwise unchanged.
        val p = date.trim().split("/")
        return if (p.size == 3) "${p[2]}-${p[1]}-${p[0]}" else date.trim()
    }

    // ── Bon de commande ───────────────────────────────────────────────────────

    /** Annule la commande fournisseur [idCommande]. */
    suspend fun annulerCommandeFournisseur(idCommande: Int) {
        val body = try {
            tracked(true) { annulerCommandeFournisseurBody(idCommande) }
        } catch (e: ResponseException) {
            throw IllegalStateException(
                faultString(e) ?: "Erreur serveur (${e.response.status.value})", e
            )
        }
        verifierReponse(body,
            "L'annulation de la commande $idCommande a été refusée par le serveur."
        )
    }

    /** Enregistre l'envoi au fournisseur de la commande [idCommande]. */
    suspend fun envoiCommandeFournisseur(idCommande: Int) {
        val body = try {
            tracked(true) { envoiCommandeFournisseurBody(idCommande) }
        } catch (e: ResponseException) {
            throw IllegalStateException(
                faultString(e) ?: "Erreur serveur (${e.response.status.value})", e
            )
        }
        verifierReponse(body,
            "L'enregistrement de l'envoi de la commande $idCommande a été refusé par le serveur."
        )
    }

    suspend fun pdfBonCommande(idCommande: Long, idDevise: Long): ByteArray {
        val data = try {
            // Unlike the other calls, tracked is invoked here without an argument.
            tracked { pdfBonCommandePdf(idCommande, idDevise) }
        } catch (e: ResponseException) {
            throw IllegalStateException(
                faultString(e) ?: "Erreur serveur (${e.response.status.value})", e
            )
        }
        // verifierPdf checks the raw bytes, and its fallback message names the order.
        return verifierPdf(data,
            "Le serveur n'a pas renvoyé de PDF pour la commande $idCommande."
        )
    }

    // ── Pièces jointes ────────────────────────────────────────────────────────

    /** Pièces jointes liées à une commande (`liste_piece_jointe_commande`). */
    suspend fun piecesJointesCommande(idCommande: Long): List<PieceJointeCommande> =
        lirePiecesJointes("liste_piece_jointe_commande/$idCommande")

    /** Pièces jointes liées à une demande de prix (`liste_piece_jointe_demande_prix`). */
    suspend fun piecesJointesDemandePrix(idDemande: Long): List<PieceJointeCommande> =
        lirePiecesJointes("liste_piece_jointe_demande_prix/$idDemande")

}
