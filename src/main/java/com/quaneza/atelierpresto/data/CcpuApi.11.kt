/*
 * Builds JSON payloads for supplier price requests and for recording that a request was sent, then
 * posts them through posterEnregistrement with a refusal message. It also fetches the PDF for one
 * supplier. A request whose id is null goes to the creation endpoint and carries an editor. A
 * request with an id goes to the modification endpoint. Saving returns the server's positive id,
 * or else the existing one.
 */
package com.quaneza.atelierpresto.data

import com.quaneza.atelierpresto.model.DemandePrix
import io.ktor.client.plugins.ResponseException
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

object CcpuApi {
    suspend fun enregistrerDemandePrix(login: String, d: DemandePrix): Long {
        val payload = buildJsonObject {
            // A missing id is written as an explicit JSON null rather than left out, and the same
            // null test picks the creation endpoint and message below.
            if (d.id == null) put("iddemande", JsonNull) else put("iddemande", d.id)
            put("objet", d.objet.trim())
            put("affaire", d.affaire.trim())
            put("idimputation", d.idImputation)
            val dateRep = d.dateReponseSouhaitee.trim()
            put("date_reponse_souhaitee", if (dateRep.isNotEmpty()) frToIso(dateRep) else "")
            // Line endings are normalised: CRLF and lone CR become LF, the text is trimmed, then
            // every LF becomes CRLF, so "a\rb\n" is sent as "a\r\nb".
            put("observations", d.observations.replace("\r\n", "\n").replace('\r', '\n').trim().replace("\n", "\r\n"))
            put("lignes", buildJsonArray {
                // Lines flagged vide are never sent, and the order of the remaining lines is kept.
                d.lignes.filterNot { it.vide }.forEach { ligne ->
                    add(buildJsonObject {
                        if (ligne.idLigne == null) put("idligne", JsonNull) else put("idligne", ligne.idLigne)
                        put("ref", ligne.ref.trim())
                        put(
                            "designation",
                            ligne.designation.replace("\r\n", "\n").replace('\r', '\n').trim().replace("\n", "\r\n")
                        )
                        put("quantite", ligne.quantite)
                    })
                }
            })
            put("fournisseurs", buildJsonArray {
                d.fournisseurs.forEach { f ->
                    add(buildJsonObject {
                        put("idfournisseur", f.idFournisseur)
                        put("idcontact", f.idContact)
                    })
                }
            })
            put("login", login)
            // Le rédacteur n'est envoyé qu'à la création ; à défaut, le login en tient lieu.
            if (d.id == null) put("redacteur", d.redacteur.trim().ifBlank { login })
        }.toString()
        val endpoint = if (d.id == null) "ajout_demande_prix_fournisseur"
        else "modification_demande_prix_fournisseur"
        val refus = if (d.id == null) "La création de la demande de prix a été refusée par le serveur."
        else "L'enregistrement de la demande de prix a été refusé par le serveur."
        val json = posterEnregistrement(endpoint, payload, refus)
        // The id is read under three key spellings, and the first value that parses as a Long
        // wins. Values that are missing, non-numeric or not above zero count as absent.
        val id = listOf("iddemande", "IDdemande", "idDemande")
            .firstNotNullOfOrNull { key -> (json?.get(key) as? JsonPrimitive)?.contentOrNull?.trim()?.toLongOrNull() }
            ?.takeIf { it > 0L }
        // On modification, the known id is the fallback. On creation with no usable id, error
        // throws IllegalStateException.
        return id ?: d.id
        ?: error("Le serveur n'a pas renvoyé le numéro de la demande de prix créée.")
    }

    /** PDF de la demande de prix adressée à un fournisseur. */
    suspend fun pdfDemandePrix(idDemande: Long, idFournisseur: Long): ByteArray {
        val pdf = try {
            tracked { pdfDemandePrixPdf(idDemande, idFournisseur) }
        } catch (e: ResponseException) {
            // The server's fault text is preferred, otherwise the HTTP status is used, as in
            // "Erreur serveur (500)". The original exception is kept as the cause.
            throw IllegalStateException(
                faultString(e) ?: "Erreur serveur (${e.response.status.value})",
                e
            )
        }
        // The bytes reach the caller only after verifierPdf accepts them.
        return verifierPdf(pdf, "Le serveur n'a pas renvoyé de PDF pour la demande de prix $idDemande.")
    }

    /** Enregistre auprès du serveur l'envoi de la demande de prix au fournisseur. */
    suspend fun envoiDemandePrix(login: String, idDemande: Long, idFournisseur: Long) {
        posterEnregistrement(
            "envoi_demande_prix",
            buildJsonObject {
                put("iddemande", idDemande)
                put("idfournisseur", idFournisseur)
                put("login", login)
            }.toString(),
            "L'enregistrement de l'envoi a été refusé par le serveur."
        )
    }

}
