/*
 * Sends supplier records to the CCPU web service as JSON and reads them back.
 * enregistrerFournisseur builds a trimmed payload, posts it, checks the reply with verifierReponse
 * and extracts the stored id. listeGlobaleFournisseurs posts a search string to the same endpoint
 * and maps each returned DTO into a Fournisseur with cleaned text fields. Both wrap the request in
 * tracked, run it on Dispatchers.IO and turn a ResponseException into an IllegalStateException.
 * The object's one shared field, cacheFournisseurs, is reset by a save.
 */
package com.quaneza.atelierpresto.data

import com.quaneza.atelierpresto.model.ElementReference
import com.quaneza.atelierpresto.model.Fournisseur
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

object CcpuApi {
    /**
     * Set back to null only by a save whose reply gets past verifierReponse.
     */
    private var cacheFournisseurs: List<ElementReference>? = null

    /**
     * Crée (id <= 0) ou met à jour (id > 0) un fournisseur global sur le serveur.
     * Retourne l'identifiant du fournisseur enregistré.
     */
    suspend fun enregistrerFournisseur(login: String, f: Fournisseur): Long {
        // An id of zero or below means a new supplier: the payload then sends idfournisseur as
        // JSON null, and a reply without an id becomes an error.
        val cree = f.id <= 0L
        val payload = buildJsonObject {
            if (cree) put("idfournisseur", JsonNull) else put("idfournisseur", f.id)
            put("nom_fournisseur", f.nom.trim())
            put("adresse", f.adresse.trim())
            put("code_postal", f.codePostal.trim())
            put("ville", f.ville.trim())
            put("pays", f.pays.trim())
            put("suspendu", f.suspendu)
            put("sous_surveillance", f.sousSurveillance)
            // Normalise d'abord toutes les fins de ligne (CRLF et CR seul) en LF,
            // puis retransforme tous les retours en CRLF.
            put(
                "observation",
                f.observation
                    .replace("\r\n", "\n")
                    .replace('\r', '\n')
                    .trim()
                    .replace("\n", "\r\n")
            )
            put("login", login)
        }.toString()
        val texte = try {
            tracked(save = true) {
                withContext(Dispatchers.IO) {
                    http.post("${Secrets.CCPU_BASE_URL.trimEnd('/')}/presto/webservice/") {
                        contentType(ContentType.Application.Json)
                        setBody(payload)
                    }.bodyAsText()
                }
            }
        } catch (e: ResponseException) {
            // Uses the fault text that faultString extracts from the error response when there is
            // one, otherwise the HTTP status, for example "Erreur serveur (500)".
            throw IllegalStateException(faultString(e) ?: "Erreur serveur (${e.response.status.value})", e)
        }
        // The refusal message passed in depends on whether this call is a creation or an update.
        val objet = verifierReponse(
            texte,
            if (cree) "L'ajout du fournisseur a été refusé par le serveur."
            else "La modification du fournisseur a été refusée par le serveur."
        )
        // Runs only after the reply has been read and verifierReponse has returned, so a failed
        // request leaves the field unchanged.
        cacheFournisseurs = null
        // Accepts the id under any of three key spellings, as text that is trimmed and parsed to
        // Long; for example {"IDfournisseur": " 42 "} gives 42. A parsed value of 0 or below
        // counts as no id.
        val id = listOf("idfournisseur", "IDfournisseur", "idFournisseur")
            .firstNotNullOfOrNull { cle -> (objet?.get(cle) as? JsonPrimitive)?.contentOrNull?.trim()?.toLongOrNull() }
            ?.takeIf { it > 0L }
        if (id != null) return id
        // With no usable id, an update returns the caller's own id (f.id = 7 returns 7), while a
        // creation fails.
        if (cree) throw IllegalStateException("Le serveur n'a pas renvoyé l'identifiant du fournisseur créé.")
        return f.id
    }

    /**
     * Liste globale des fournisseurs.
     * `recherche` est envoyé sans espaces parasites.
     */
    suspend fun listeGlobaleFournisseurs(recherche: String = ""): List<Fournisseur> {
        // The default or a blank search sends "recherche": "".
        val payload = buildJsonObject { put("recherche", recherche.trim()) }.toString()
        val liste = try {
            tracked {
                withContext(Dispatchers.IO) {
                    http.post("${Secrets.CCPU_BASE_URL.trimEnd('/')}/presto/webservice/") {
                        contentType(ContentType.Application.Json)
                        setBody(payload)
                    }.body<List<FournisseurGlobalDto>>()
                }
            }
        } catch (e: ResponseException) {
            throw IllegalStateException(faultString(e) ?: "Erreur serveur (${e.response.status.value})", e)
        }
        // DTOs whose name is empty after listeGlobaleFournisseursPropre are skipped, so the result
        // can hold fewer entries than the server sent.
        return liste.mapNotNull { dto ->
            val nom = listeGlobaleFournisseursPropre(dto.nom)
            // Address lines are split on CRLF, CR or LF and each is cleaned. Lines that end up
            // empty are dropped, and the rest are joined with LF. The observation is only
            // normalised to LF and trimmed, so it comes back without the CRLF used when saving.
            if (nom.isEmpty()) null else Fournisseur(
                id = dto.idFournisseur,
                nom = nom,
                adresse = dto.adresse.replace("\r\n", "\n").replace('\r', '\n')
                    .lines().mapNotNull { ligne -> listeGlobaleFournisseursPropre(ligne).takeIf { it.isNotEmpty() } }
                    .joinToString("\n"),
                codePostal = listeGlobaleFournisseursPropre(dto.codePostal),
                ville = listeGlobaleFournisseursPropre(dto.ville),
                pays = listeGlobaleFournisseursPropre(dto.pays),
                suspendu = dto.suspendu.vrai(),
                sousSurveillance = dto.sousSurveillance.vrai(),
                observation = dto.observation.replace("\r\n", "\n").replace('\r', '\n').trim()
            )
        }
    }
}
