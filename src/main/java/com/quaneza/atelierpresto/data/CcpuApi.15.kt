/*
 * Fetches supplier product lists from two purchasing endpoints and maps the returned rows into
 * ProduitFournisseur values. Both functions follow the same path: build a JSON payload of trimmed
 * filters, POST it with a JSON content type and an Authorization header, reject non-success
 * statuses, decode a list of ProduitFournisseurDto, then normalise the text fields. Server
 * failures reach callers as IllegalStateException.
 */
package com.quaneza.atelierpresto.data

import com.quaneza.atelierpresto.model.ProduitFournisseur
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object CcpuApi {

    /** Les voies du fournisseur (refs / désignations contenant le filtre). */
    suspend fun produitsFournisseur(
        idFournisseur: Long, ref: String = "", designation: String = "",
    ): List<ProduitFournisseur> {
        // Filters are trimmed before sending, so " AB12 " is sent as "AB12"; the empty defaults
        // send empty strings.
        val payload = buildJsonObject {
            put("idFournisseur", idFournisseur)
            put("refproduit", ref.trim())
            put("designation", designation.trim())
        }.toString()
        val liste = try {
            tracked {
                val response = client.post("$base/gestion/achats/produitsFournisseur") {
                    contentType(ContentType.Application.Json); header("Authorization", basicHeader()); setBody(payload)
                }
                // A response that is not 2xx and raised no ResponseException still fails here, for
                // example with "Erreur serveur (500)".
                if (!response.status.isSuccess()) error("Erreur serveur (${response.status.value})")
                response.body<List<ProduitFournisseurDto>>()
            }
        } catch (e: ResponseException) {
            // ResponseException is rewrapped so callers only handle IllegalStateException; the
            // faultString message is preferred, with the status code as the fallback.
            throw IllegalStateException(faultString(e) ?: "Erreur serveur (${e.response.status.value})", e)
        }
        return liste.map {
            // Line endings are unified before trimming, so "a\r\nb\rc" becomes "a\nb\nc".
            ProduitFournisseur(it.ref.trim(), it.designation.replace("\r\n", "\n").replace('\r', '\n').trim(), it.prixAchat, it.famille.trim(), it.sousFamille.trim())
        }
    }

    /** Liste globale produit-fournisseur-prix. Filtre : fournisseur + ref + désignation. */
    suspend fun listeGlobaleProduits(fournisseur: String = "", ref: String = "", designation: String = ""): List<ProduitFournisseur> {
        // This payload filters by supplier name rather than by supplier id.
        val payload = buildJsonObject {
            put("fournisseur", fournisseur.trim()); put("refproduit", ref.trim()); put("designation", designation.trim())
        }.toString()
        val liste = try {
            tracked {
                val response = client.post("$base/gestion/achats/listeGlobaleProduits") {
                    contentType(ContentType.Application.Json); header("Authorization", basicHeader()); setBody(payload)
                }
                if (!response.status.isSuccess()) error("Erreur serveur (${response.status.value})")
                response.body<List<ProduitFournisseurDto>>()
            }
        } catch (e: ResponseException) {
            throw IllegalStateException(faultString(e) ?: "Erreur serveur (${e.response.status.value})", e)
        }
        // idFournisseur is filled from the DTO's idProduit; produitsFournisseur passes neither
        // supplier field.
        return liste.map {
            // Nom du fournisseur : espaces multiples réduits à un seul
            ProduitFournisseur(it.ref.trim(), it.designation.replace("\r\n", "\n").replace('\r', '\n').trim(), it.prixAchat, it.famille.trim(), it.sousFamille.trim(), fournisseur = Regex("\\s+").replace(it.fournisseur.trim(), " "), idFournisseur = it.idProduit)
        }
    }

}
