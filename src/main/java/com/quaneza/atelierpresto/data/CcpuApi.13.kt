/*
 * Sends supplier orders to the server as JSON, reads the order number the server returns on
 * creation, and fetches the supplier list. The order save first drops empty lines, then builds one
 * payload from the header and the kept lines, posts it and has the reply checked. The creation
 * reader accepts an object, an array holding an object, or a bare number. The object holds the
 * unfiltered supplier list between calls.
 */
package com.quaneza.atelierpresto.data

import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.ElementReference
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

object CcpuApi {
    /**
     * Holds the list fetched with a blank search and is shared by every caller of the object. It
     * is only filled by an unfiltered call, so filtered results never replace it.
     */
    private var cacheFournisseurs: List<ElementReference>? = null

    suspend fun enregistrerCommandeFournisseur(login: String, commande: CommandeFournisseur) {
        val identifiant = commande.numero
        val references = commande.references
        // Les lignes entièrement vides ne sont pas envoyées
        val lignesSaisies = commande.lignes.filterNot {
            // A line is dropped only when all four of these are empty or zero. A line with nothing
            // but a discount set is still dropped.
            it.ref.isBlank() && it.designation.isBlank() && it.quantite == 0.0 && it.prixHtUnite == 0.0
        }
        val payload = buildJsonObject {
            put("login", login.trim())
            put("idcommande", identifiant)
            put("date_commande", frToWebDev(commande.date))
            put("date_livraison", frToWebDev(commande.dateLivraison))
            put("ref_fournisseur", commande.refFournisseur.trim())
            put("num_affaire", commande.affaire.trim())
            put("observations", commande.observations.trim())
            put("devise", commande.devise.apiId)
            put("idFournisseur", references.idFournisseur)
            put("idContact", references.idContact)
            put("idImputation", references.idImputation)
            put("idAffectation", references.idAffectation)
            // The header total sums only the kept lines.
            put("total_ht", centimes(lignesSaisies.sumOf { it.totalHt }))
            putJsonArray("tabLignes") {
                lignesSaisies.forEachIndexed { index, ligne ->
                    add(
                        buildJsonObject {
                            // An id such as "cfl-api-42" becomes 42. Any other id, or "cfl-api-"
                            // followed by a non-number, sends null.
                            put("idLigne", ligne.id.removePrefix("cfl-api-").takeIf { ligne.id.startsWith("cfl-api-") }?.toLongOrNull())
                            // The order is 1-based over the kept lines, so dropped lines leave no
                            // gaps.
                            put("ordre", index + 1)
                            put("ref_commande", ligne.ref.trim())
                            // Fins de ligne normalisées en CRLF
                            put("designation", ligne.designation.replace("\r\n", "\n").replace('\r', '\n').trim().replace("\n", "\r\n"))
                            put("quantite", ligne.quantite)
                            put("prixUht", ligne.prixHtUnite)
                            put("remise", ligne.remise)
                            put("total_ht", centimes(ligne.totalHt))
                        },
                    )
                }
            }
        }.toString()
        val reponse = postSave("enregistrement_commande_fournisseur", payload)
        // The payload is posted first and the reply is checked afterwards. A refusal is reported
        // with the order number.
        verifierReponse(reponse, "L'enregistrement de la commande $identifiant a été refusé par le serveur.")
    }

    /** Lit le numéro de la commande créée dans la réponse du serveur. */
    internal fun lireCreation(body: String): Long {
        // Unparseable text becomes an IllegalStateException quoting at most 200 characters of the
        // body.
        val racine: JsonElement = runCatching { Json.parseToJsonElement(body.trim()) }.getOrNull()
            ?: throw IllegalStateException("Réponse du serveur illisible : ${body.take(200)}")
        // For an array, only the first element is read. An empty array, or one whose first element
        // is not an object, falls to the primitive branch and throws there.
        val objet = when (racine) {
            is JsonObject -> racine
            is JsonArray -> racine.firstOrNull() as? JsonObject
            else -> null
        } ?: run {
            // A number or numeric string such as "1234" gives 1234. Zero or a negative number is
            // rejected.
            val numero = (racine as? JsonPrimitive)?.contentOrNull?.trim()?.toLongOrNull()
            if (numero != null && numero > 0L) return numero
            throw IllegalStateException("Le serveur n'a pas renvoyé le numéro de la commande créée.")
        }
        val succes = texte(objet, "Succes", "succes", "Success")?.lowercase()
        // The value is lowercased first, so "False" also counts as a refusal. If no success key is
        // present, the value is null and reading continues.
        if (succes in setOf("false", "0", "faux")) {
            throw IllegalStateException(texte(objet, "MessageErreur", "sMessage", "message") ?: "Création refusée par le serveur.")
        }
        // The id keys are passed in this order, and the value must parse as a positive Long.
        texte(objet, "IDcommandePresto", "IDcommande", "idcommande", "id_commande")?.toLongOrNull()?.takeIf { it > 0 }?.let { return it }
        throw IllegalStateException(texte(objet, "MessageErreur", "sMessage", "message") ?: "Le serveur n'a pas renvoyé le numéro de la commande créée.")
    }

    suspend fun listeFournisseurs(recherche: String = ""): List<ElementReference> {
        // The cache answers only blank searches. Any non-blank search always calls the server.
        cacheFournisseurs?.takeIf { recherche.isBlank() }?.let { return it }
        val payload = buildJsonObject { put("sfournisseur", recherche.trim()) }.toString()
        // The cache is set only after the read returns. If it throws, the cache stays as it was.
        return lireListe { listeFournisseursAppel(payload) }.also { if (recherche.isBlank()) cacheFournisseurs = it }
    }
}
