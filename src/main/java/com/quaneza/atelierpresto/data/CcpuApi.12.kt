/*
 * Sends price-request and supplier-order actions to the server as JSON payloads built with
 * kotlinx.serialization, and fetches the Google credentials tied to a login. Server rejections
 * surface as IllegalStateException, carrying the server's fault text when one can be read and a
 * French default message otherwise. Two private helpers check that a binary response is a PDF and
 * turn an ISO date into French text.
 */
package com.quaneza.atelierpresto.data

import com.quaneza.atelierpresto.IdentifiantsGoogle
import io.ktor.client.plugins.ResponseException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object CcpuApi {

    /**
     * Transmet au serveur la transformation d'une demande de prix en
     * commande fournisseur.
     */
    suspend fun transformerDemandePrix(
        login: String,
        idDemande: Long,
        idFournisseur: Long,
        idCommande: Long
    ) {
        // All keys here are lowercase, while creerCommandeFournisseur sends idFournisseur in
        // camelCase; each call keeps its own spelling.
        val payload = buildJsonObject {
            put("iddemande", idDemande)
            put("idfournisseur", idFournisseur)
            put("idcommande", idCommande)
            put("login", login)
        }.toString()
        posterEnregistrement(
            "transformer_demande_prix",
            payload,
            "La clôture de la demande de prix a été refusée par le serveur."
        )
    }

    /**
     * Annule une demande de prix côté serveur.
     */
    suspend fun annulerDemandePrix(idDemande: Long) {
        val body = try {
            tracked(save = true) { annulerDemandePrixBody(idDemande) }
        } catch (e: ResponseException) {
            throw IllegalStateException(
                faultString(e) ?: "Erreur serveur (${e.response.status.value})", e
            )
        }
        verifierReponse(
            body,
            "L'annulation de la demande de prix $idDemande a été refusée par le serveur."
        )
    }

    /**
     * Vérifie qu'une réponse binaire est bien un PDF. Sinon, lève le
     * faultstring renvoyé par le serveur, ou messageDefaut à défaut.
     */
    private fun verifierPdf(pdf: ByteArray, messageDefaut: String): ByteArray {
        // The size check comes first because decodeToString(0, 4) throws on arrays shorter than
        // four bytes.
        val entete = pdf.size >= 4 && pdf.decodeToString(0, 4) == "%PDF"
        if (entete) return pdf
        val texte = pdf.decodeToString().trim()
        // Any non-PDF body is read as {"fault":{"faultstring":...}}. Non-JSON text, a missing
        // "fault" or a failed cast becomes null through runCatching, so messageDefaut is used.
        val detail = runCatching {
            val fault = (Json.parseToJsonElement(texte) as JsonObject)["fault"] as JsonObject
            fault["faultstring"]?.jsonPrimitive?.contentOrNull
        }.getOrNull()
        throw IllegalStateException(detail ?: messageDefaut)
    }

    /**
     * Date ISO, avec heure éventuelle -> date française, suivie de
     * « à HH:mm » si une heure est présente.
     */
    private fun dateHeureFr(s: String): String {
        val date = isoToFr(s)
        // When isoToFr gives an empty string, no time is appended.
        if (date.isEmpty()) return ""
        // The first ten characters hold the date part and are dropped, then a leading T is removed
        // and five characters are kept, so a time written with seconds after the T yields HH:mm.
        val heure = s.trim().drop(10).trim().removePrefix("T").take(5)
        return if (heure.matches(Regex("\\d{2}:\\d{2}"))) "$date à $heure" else date
    }

    /**
     * Récupère auprès du serveur les identifiants Google associés au login.
     */
    suspend fun identifiantsGmail(login: String): IdentifiantsGoogle {
        val payload = buildJsonObject { put("login", login.trim()) }.toString()
        val reponse = try {
            tracked { identifiantsGmailReponse(payload) }
        } catch (e: ResponseException) {
            throw IllegalStateException(
                "Configuration Gmail : " + (faultString(e) ?: "erreur serveur (${e.response.status.value})"),
                e
            )
        }
        // A reply the server marks as failed is reported with its messageErreur, or with the
        // default text when that message is blank.
        if (!reponse.succes) {
            throw IllegalStateException(
                "Configuration Gmail : " +
                    reponse.messageErreur.ifBlank { "refusée par portail.example." }
            )
        }
        return IdentifiantsGoogle(
            clientIdBureau = reponse.clientIdBureau.trim(),
            clientSecretBureau = reponse.clientSecretBureau.trim(),
            clientIdWeb = reponse.clientIdWeb.trim()
        )
    }

    /**
     * Crée la commande fournisseur et renvoie l'identifiant lu dans la
     * réponse du serveur.
     */
    suspend fun creerCommandeFournisseur(
        login: String,
        redacteur: String,
        dateCommande: String,
        idFournisseur: Long,
        idContact: Long?,
        idImputation: Long,
        idAffectation: Long
    ): Long {
        val payload = buildJsonObject {
            put("login", login.trim())
            put("redacteur", redacteur.trim())
            put("date_commande", frToWebDev(dateCommande))
            put("idFournisseur", idFournisseur)
            // idContact may be null, and put then writes a JSON null rather than omitting the key.
            put("idContact", idContact)
            put("idImputation", idImputation)
            put("idAffectation", idAffectation)
        }.toString()
        // postSave sends the payload and lireCreation extracts the new order's identifier from its
        // response.
        return lireCreation(postSave("creation_commande_fournisseur", payload))
    }

}
