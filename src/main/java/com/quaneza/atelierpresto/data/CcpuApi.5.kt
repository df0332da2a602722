/*
 * Sends JSON bodies by POST to the server to change or delete workshop user accounts and to read
 * supplier orders, then turns the replies into model objects. Write calls build a JSON object that
 * starts with the admin fields from putAdmin, then pass its text to posterEnregistrement with an
 * endpoint name and a refusal message. Read calls post their filter fields inside tracked, decode
 * the reply with json, and reshape the returned arrays into model lists.
 */
package com.quaneza.atelierpresto.data

import com.quaneza.atelierpresto.model.AccesAdmin
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.LigneCommande
import com.quaneza.atelierpresto.model.StatutCommandeFournisseur
import com.quaneza.atelierpresto.model.Utilisateur
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object CcpuApi {

    /**
     * Every profile field and right flag is sent on each change, so the server receives the whole
     * record and not only the edited fields.
     */
    suspend fun modifierUtilisateur(acces: AccesAdmin, u: Utilisateur, motDePasse: String?) {
        posterEnregistrement(
            "modification_utilisateur_atelier",
            payloadUtilisateur(acces, u, motDePasse),
            "La modification du compte a été refusée par le serveur.",
        )
    }

    suspend fun supprimerUtilisateur(acces: AccesAdmin, login: String) {
        posterEnregistrement(
            "suppression_utilisateur_atelier",
            buildJsonObject {
                putAdmin(acces)
                // The account to delete is identified by its login alone, next to the admin
                // fields.
                put("login", login)
            }.toString(),
            "La suppression du compte a été refusée par le serveur.",
        )
    }

    /** Corps commun des saisies « utilisateurs » ; le mot de passe n'est envoyé que s'il est fourni. */
    private fun payloadUtilisateur(acces: AccesAdmin, u: Utilisateur, motDePasse: String?): String =
        buildJsonObject {
            putAdmin(acces)
            put("login", u.login)
            motDePasse?.let { put("mot_de_passe", it) }
            put("nom", u.nom)
            put("prenom", u.prenom)
            put("email", u.email)
            put("fonction", u.fonction)
            put("redacteur", u.redacteur)
            put("verificateur", u.verificateur)
            put("approbateur", u.approbateur)
            put("bDroit_modif", u.droitModif)
            put("bActif", u.actif)
        }.toString()

    private suspend fun postSave(endpoint: String, payload: String): String {
        try {
            // The raw reply text is returned unparsed, and the request runs through tracked with
            // the flag set to true.
            return tracked(true) { webService.post(serveur.url + endpoint) { setBody(payload) }.bodyAsText() }
        } catch (e: ResponseException) {
            // Message d'erreur renvoyé par le serveur dans fault.faultstring, s'il est lisible
            val detail = runCatching {
                (Json.parseToJsonElement(e.response.bodyAsText()) as JsonObject)["fault"]
                    .let { (it as JsonObject)["faultstring"] }
                    ?.jsonPrimitive?.contentOrNull
            }.getOrNull()
            // Parse failures, a non-object body or a missing faultstring are all swallowed by
            // runCatching, so the message falls back to the HTTP code, for example "Erreur serveur
            // (500)". The original exception is kept as the cause.
            throw IllegalStateException(detail ?: "Erreur serveur (${e.response.status.value})", e)
        }
    }

    suspend fun lignesCommande(numCde: String): List<LigneCommande> = tracked {
        val text = webService.post(serveur.url + EP_LIGNES) {
            setBody(buildJsonObject { put("NumCde", numCde) }.toString())
        }.bodyAsText()
        // Rows with a blank numArticle are dropped before conversion, so three rows where one has
        // "" give two LigneCommande.
        json.decodeFromString<LignesCommandeReponse>(text).tabLignes
            .filter { it.numArticle.isNotBlank() }
            .map { it.toLigneCommande() }
    }

    suspend fun listeCommandesFournisseurs(
        redacteur: String = "",
        numAffaire: String = "",
        idCommande: String = "",
        fournisseur: String = "",
    ): List<CommandeFournisseur> {
        // Each filter is trimmed and always sent, so "  " goes out as an empty string rather than
        // being left out of the body.
        val payload = buildJsonObject {
            put("redacteur", redacteur.trim())
            put("num_affaire", numAffaire.trim())
            put("idcommande", idCommande.trim())
            put("fournisseur", fournisseur.trim())
        }.toString()
        val reponse = tracked {
            val text = webService.post(serveur.url + EP_CDE_FOURN_LISTE) {
                setBody(payload)
            }.bodyAsText()
            json.decodeFromString<ListeCommandesFournisseursDto>(text)
        }
        // Les files de validation passent avant les commandes en cours
        val validees =
            reponse.tabRedaction.map { it.toCommande(StatutCommandeFournisseur.EN_REDACTION) } +
                reponse.tabAVerifier.map { it.toCommande(StatutCommandeFournisseur.ATTENTE_VERIFICATION) } +
                reponse.tabAApprouver.map { it.toCommande(StatutCommandeFournisseur.ATTENTE_APPROBATION) }
        // Seules les commandes en cours dont le statut est reconnu sont gardées
        val enCours = reponse.tabEnCours.mapNotNull { dto ->
            val statut = statutEnCours(dto.statut) ?: return@mapNotNull null
            // statutEnCours maps the raw status, and a row it cannot map is skipped rather than
            // given a default status.
            dto.toCommande(statut)
        }
        // Rows come out as redaction, then verification, then approval, then in-progress, and each
        // group keeps the server's array order.
        return validees + enCours
    }

}
