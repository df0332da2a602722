/*
 * Sends certificate records and login requests to the CCPU JSON API. Each save builds a JSON
 * payload from the item, posts it, and treats a null id from apiIdOf as a creation, reading the
 * new id back from the response body. Login maps 401 and 403 to a refusal and turns other HTTP
 * errors into exceptions.
 */
package com.quaneza.atelierpresto.data

import com.quaneza.atelierpresto.model.ResultatConnexion
import com.quaneza.atelierpresto.model.TigeEcrouItem
import com.quaneza.atelierpresto.model.ToleCertif
import com.quaneza.atelierpresto.model.ToleItem
import io.ktor.client.plugins.ResponseException
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Parle à l'API certifs du CCPU (format JSON).
 */
class CcpuApi {

    companion object {
        /**
         * Unknown response fields are ignored, and null properties are left out of encoded
         * payloads rather than written as null.
         */
        private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    }

    suspend fun saveTigeEcrou(item: TigeEcrouItem, pdf: ByteArray? = null): TigeEcrouItem {
        val idCCPU = apiIdOf(item)
        val payload = json.encodeToString(
            SaveCertifTigeEcrouDto.serializer(),
            SaveCertifTigeEcrouDto.from(item, idCCPU, pdf),
        )
        val body = postSave("ajout_modif_certif_tiges_ecrous", payload)
        // Création : l'id attribué par le serveur est lu dans la réponse.
        val nouvel = idCCPU ?: parseReturnedId(body)
        // A returned id of 42 gives "ccpu-42". If neither id exists, the item comes back
        // unchanged.
        return nouvel?.let { item.copy(id = "ccpu-$it") } ?: item
    }

    suspend fun saveTole(item: ToleItem, pdfs: Map<ToleCertif, ByteArray> = emptyMap()): ToleItem {
        val idCCPU = apiIdOf(item)
        // This payload is built as a JSON object, unlike the serialized DTO used for rods and
        // nuts.
        val payload = saveTolePayload(item, idCCPU, pdfs).toString()
        val body = postSave("ajout_modif_certif_toles", payload)
        // Création : l'id attribué par le serveur est lu dans la réponse.
        val nouvel = idCCPU ?: parseReturnedId(body)
        return nouvel?.let { item.copy(id = "ccpu-$it") } ?: item
    }

    suspend fun connecter(login: String, motDePasse: String?, verification: Boolean = false): ResultatConnexion {
        val payload = buildJsonObject {
            put("login", login.trim())
            // With a null password the "mot_de_passe" key is omitted entirely.
            if (motDePasse != null) put("mot_de_passe", motDePasse)
            if (verification) put("verification", true)
        }.toString()
        // Both branches run this same lambda, so they send an identical payload.
        val appel: suspend () -> String = { connecterAppel(payload) }
        val body = try {
            // La vérification part directement, la connexion normale passe par tracked.
            if (verification) appel()
            else tracked { appel() }
        } catch (e: ResponseException) {
            val code = e.response.status.value
            if (code == 401 || code == 403) {
                // A refused login is a normal result, not an exception, with a default message
                // when the error body has no readable fault string.
                return ResultatConnexion.Refuse(faultString(e) ?: "Identifiant ou mot de passe incorrect.")
            }
            // Any other HTTP status fails the call and keeps the original exception as the cause.
            throw IllegalStateException(faultString(e) ?: "Erreur serveur ($code)", e)
        }
        return lireConnexion(body, login.trim())
    }

    // Message "fault.faultstring" de la réponse d'erreur, ou null s'il est illisible.
    private suspend fun faultString(e: ResponseException): String? = runCatching {
        (Json.parseToJsonElement(e.response.bodyAsText()) as JsonObject)["fault"]
            .let { (it as JsonObject)["faultstring"] }
            ?.jsonPrimitive?.contentOrNull
    }.getOrNull()
}
