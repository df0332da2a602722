/*
 * Wraps server calls for supplier contacts, validators and accounting imputations. Each read runs
 * its body call inside tracked and reshapes the returned list, while a write goes through
 * posterEnregistrement, which posts a JSON payload and checks the reply with verifierReponse. A
 * ResponseException is rethrown as an IllegalStateException carrying faultString's text, or the
 * HTTP status if that is null. Imputations are kept after the first load, and an empty list is
 * kept too.
 */
package com.quaneza.atelierpresto.data

import com.quaneza.atelierpresto.model.ContactMail
import com.quaneza.atelierpresto.model.ElementReference
import com.quaneza.atelierpresto.model.Valideur
import io.ktor.client.plugins.ResponseException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Since this is an object, the imputation cache is shared by every caller for the life of the
 * process, and nothing here clears it.
 */
object CcpuApi {
    /**
     * Cache des imputations : chargé au premier appel de [listeImputations], puis réutilisé.
     */
    private var cacheImputations: List<ElementReference>? = null
    /**
     * Sends the contact id and login as a JSON object with the keys idcontact and login, and
     * passes along the refusal text for verifierReponse.
     */
    suspend fun supprimerContactFournisseur(login: String, idContact: Long) {
        val payload = buildJsonObject {
            put("idcontact", idContact)
            put("login", login)
        }.toString()
        posterEnregistrement(
            endpoint = "supprimer_contact_fournisseur",
            payload = payload,
            messageRefus = "La suppression du contact a été refusée par le serveur.",
        )
    }

    /**
     * Envoi commun aux actions d'écriture : erreur serveur via faultString, réponse
     * vérifiée par verifierReponse.
     */
    private suspend fun posterEnregistrement(
        endpoint: String,
        payload: String,
        messageRefus: String,
    ): JsonObject {
        val body = try {
            tracked(save = true) { posterBody(endpoint, payload) }
        } catch (e: ResponseException) {
            // For example, a 500 reply without fault text gives "Erreur serveur (500)", and the
            // original exception stays attached as the cause.
            throw IllegalStateException(
                faultString(e) ?: "Erreur serveur (${e.response.status.value})", e,
            )
        }
        return verifierReponse(body, messageRefus)
    }

    /**
     * E-mails destinataires par défaut pour un document envoyé à un fournisseur.
     *
     * - Ne garde que les contacts actifs dotés d'un e-mail
     * - Un identifiant de contact non positif est retiré
     * - Déduplique par adresse mail (insensible à la casse)
     */
    suspend fun emailsContactsFournisseur(idFournisseur: Long): List<ContactMail> {
        return try {
            tracked { emailsContactsFournisseurBody(idFournisseur) }
                .asSequence()
                .filter(ContactListeDto::estActif)
                .mapNotNull { dto ->
                    dto.toContact()
                        .takeIf { it.email.isNotEmpty() }
                        ?.let { it.copy(idContact = it.idContact?.takeIf { id -> id > 0 }) }
                }
                .distinctBy { it.email.lowercase() }
                .toList()
        } catch (e: ResponseException) {
            throw IllegalStateException(
                faultString(e) ?: "Erreur serveur (${e.response.status.value})", e,
            )
        }
    }

    /**
     * Annuaire des valideurs : vérificateurs et approbateurs dotés d'un e-mail, nom
     * nettoyé (à défaut, l'e-mail), dédupliqués par adresse et triés.
     */
    suspend fun listeValideurs(): List<Valideur> {
        return try {
            tracked { listeValideursBody() }
                .asSequence()
                // Vérificateur ou approbateur, et doté d'un e-mail.
                .filter { (it.verificateur || it.approbateur) && it.email.isNotBlank() }
                .map {
                    // Trims the name and collapses its inner whitespace, so "  Jean   Dupont "
                    // becomes "Jean Dupont". An empty result falls back to the trimmed e-mail, and
                    // sortedBy then orders the names case-sensitively.
                    val nom = Regex("\\s+").replace(it.nom.trim(), " ")
                    Valideur(nom.ifEmpty { it.email.trim() }, it.email.trim(), it.verificateur, it.approbateur)
                }
                // Une seule entrée par adresse e-mail.
                .distinctBy { it.email.lowercase() }
                .sortedBy { it.nom }
                .toList()
        } catch (e: ResponseException) {
            throw IllegalStateException(
                faultString(e) ?: "Erreur serveur (${e.response.status.value})", e,
            )
        }
    }

    /**
     * Imputations comptables, chargées une fois puis servies depuis le cache.
     */
    suspend fun listeImputations(): List<ElementReference> =
        cacheImputations ?: lireListe { listeImputationsBody() }.also { cacheImputations = it }

}
