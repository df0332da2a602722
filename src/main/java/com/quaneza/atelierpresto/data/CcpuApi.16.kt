package com.quaneza.atelierpresto.data

import com.quaneza.atelierpresto.model.AchatProduit
import com.quaneza.atelierpresto.model.ContactMail
import com.quaneza.atelierpresto.model.ElementReference
import com.quaneza.atelierpresto.model.FicheProduit
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.accept
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * Accès à l'API CCPU : fiche produit et contacts fournisseurs.
 */
object CcpuApi {

    /**
     * Any exception thrown by check() is handed to rethrow instead of propagating unchanged, so
     * callers see whatever rethrow produces.
     */
    private suspend fun HttpResponse.checkTracked() { try { check() } catch (e: Exception) { rethrow(e) } }

    @Serializable private class UiRefReponseDto(val index: Int? = null, val valeur: String = "")

    /**
     * Every field has a default, so a JSON entry missing any key still decodes; idcontact and
     * prenom_nom are read under the server's names.
     */
    @Serializable
    class ContactListeDto(
        @SerialName("idcontact") val id: Long = 0, val civilite: String = "",
        @SerialName("prenom_nom") val nom: String = "", val email: String = "",
        val telephone: String = "", val actif: Int = 1,
    ) {
        /**
         * An id of 0 or less becomes a null idContact, text fields are trimmed, and actif is true
         * for any non-zero integer: 2 gives true, 0 gives false.
         */
        fun toContact() = ContactMail(
            idContact = id.takeIf { it > 0 },
            civilite = civilite.trim(),
            nom = nom.trim(),
            email = email.trim(),
            telephone = telephone.trim(),
            actif = actif != 0,
        )
    }

    /**
     * This listing is sent as a POST with action lister_contacts_fournisseur and wrapped in
     * lireListe, whereas contactsFournisseur uses a GET and returns ContactMail values.
     */
    suspend fun listeContactsFournisseur(idFournisseur: Long): List<ElementReference> = lireListe {
        http.post(Config.CCPU_API) {
            accept(ContentType.Application.Json)
            parameter("action", "lister_contacts_fournisseur")
            parameter("idfrs", idFournisseur)
        }.body()
    }

    /* ---------------------- Fiche produit ---------------------- */

    @Serializable
    private class FicheProduitDto(
        val reference: String = "", val libelle: String = "", val description: String = "",
        @SerialName("prix_achat_ht") val prixAchatHt: Double = 0.0,
        @SerialName("poids_kg") val poidsKg: Double = 0.0,
        val gencode: String = "", @SerialName("code_barre") val codeBarre: String = "",
        @SerialName("xc") val plusAuCatalogue: Boolean = true,
        @SerialName("saisipar") val saisiPar: String = "", @SerialName("saisile") val saisiLe: String = "",
        @SerialName("fournisseur") val nomFournisseur: String = "", @SerialName("id_fournisseur") val idFournisseur: Long = 0,
        val famille: String = "", @SerialName("sous_famille") val sousFamille: String = "",
        @SerialName("photo_base64") val photoBase64: String = "",
        val historique: List<AchatProduitDto> = emptyList(),
    )

    /**
     * One purchase line of the product history; ficheProduit drops lines whose quantity and sale
     * price are both zero.
     */
    @Serializable
    private class AchatProduitDto(
        @SerialName("idcommande") val idCommande: Long = 0, @SerialName("date_commande") val dateCommande: String = "",
        val quantite: Double = 0.0, @SerialName("prix_vente") val prixVente: Double = 0.0,
    )

    /**
     * The opt-in is required by the kotlin.io.encoding Base64 used to decode the photo.
     */
    @OptIn(ExperimentalEncodingApi::class)
    suspend fun ficheProduit(idProduit: Long): FicheProduit {
        fun propre(s: String): String = s.trim()

        /**
         * An HTTP error raised as ResponseException becomes an IllegalStateException carrying
         * faultString's text when it is non-null, otherwise the status code, e.g. "Erreur serveur
         * (500)".
         */
        val d: FicheProduitDto = try {
            tracked {
                http.get(Config.CCPU_API) {
                    accept(ContentType.Application.Json)
                    parameter("action", "fiche_produit"); parameter("idproduit", idProduit)
                }.body<FicheProduitDto>()
            }
        } catch (e: ResponseException) {
            throw IllegalStateException(faultString(e) ?: "Erreur serveur (${e.response.status.value})", e)
        }
        /**
         * Because every DTO field has a default, an empty JSON object decodes without error, so a
         * blank label, a blank reference and a supplier id of 0 together are treated as a missing
         * product.
         */
        if (d.libelle.isBlank() && d.reference.isBlank() && d.idFournisseur == 0L)
            throw IllegalStateException("Produit $idProduit introuvable sur catalogue.example.")
        /**
         * The supplier name has inner whitespace runs collapsed, so "  Dupont \t SA " becomes
         * "Dupont SA". For the photo, any text up to "base64," is removed (the whole string is
         * kept when that marker is absent), whitespace is stripped, and empty or undecodable data
         * gives a null photo rather than an error. History is sorted by order id descending, with
         * ties broken by the converted date text compared as strings.
         */
        return FicheProduit(
            idProduit = idProduit,
            reference = d.reference.trim(), libelle = propre(d.libelle),
            description = propre(d.description),
            prixAchatHt = d.prixAchatHt, poidsKg = d.poidsKg,
            gencode = d.gencode.trim(), codeBarre = d.codeBarre.trim(),
            plusAuCatalogue = d.plusAuCatalogue,
            saisiPar = d.saisiPar.trim(), saisiLe = isoToFr(d.saisiLe),
            idFournisseur = d.idFournisseur, fournisseur = d.nomFournisseur.trim().replace(Regex("\\s+"), " "),
            famille = d.famille.trim(), sousFamille = d.sousFamille.trim(),
            photo = d.photoBase64.substringAfter("base64,").filterNot(Char::isWhitespace)
                .takeIf(String::isNotEmpty)?.let { runCatching { Base64.decode(it) }.getOrNull() },
            historique = d.historique.filterNot { it.quantite == 0.0 && it.prixVente == 0.0 }
                .map { AchatProduit(it.idCommande, isoToFr(it.dateCommande), it.quantite, it.prixVente) }
                .sortedWith(compareByDescending<AchatProduit> { it.idCommande }.thenByDescending { it.dateCommande })
        )
    }

    /* ------------------- Contact mail fournisseur ------------------- */

    suspend fun contactsFournisseur(idFournisseur: Long): List<ContactMail> = try {
        // The body is decoded directly as a JSON array of ContactListeDto, each then mapped
        // through toContact.
        val dtos: List<ContactListeDto> = tracked {
            http.get(Config.CCPU_API) {
                accept(ContentType.Application.Json)
                parameter("action", "contacts_fournisseur"); parameter("idfrs", idFournisseur)
            }.body<List<ContactListeDto>>()
        }
        dtos.map { it.toContact() }
    } catch (e: ResponseException) {
        // Error responses get the same message mapping as in ficheProduit.
        throw IllegalStateException(faultString(e) ?: "Erreur serveur (${e.response.status.value})", e)
    }

    suspend fun enregistrerContactFournisseur(
        login: String,
        idFournisseur: Long,
        contact: ContactMail,
    ): Long {
        // Ids of 0 or below count as absent, so such a contact is sent as a new one.
        val idContact = contact.idContact?.takeIf { it > 0 }
        val payload = buildJsonObject {
            // A null id is written as JSON null, so the idcontact key is always present in the
            // payload.
            put("idcontact", idContact)
            put("idfournisseur", idFournisseur)
            put("civilite", contact.civilite.trim())
            put("prenom_nom", contact.nom.trim())
            put("email", contact.email.trim())
            put("telephone", contact.telephone.trim())
            put("actif", contact.actif)
            put("login", login)
        }.toString()
        // The fallback refusal message differs for a creation and an update and is passed to
        // posterEnregistrement.
        val defaut = if (idContact == null)
            "L'ajout du contact a été refusé par le serveur."
        else "La modification du contact a été refusée par le serveur."
        val objet = posterEnregistrement("enregistrer_contact_fournisseur", payload, defaut)
        // Three key spellings are tried in order, and the first primitive whose trimmed content
        // parses as a Long wins; a value of 0 or less is then discarded, so {"IDcontact":" 42 "}
        // yields 42.
        val idServeur = listOf("idcontact", "IDcontact", "idContact")
            .firstNotNullOfOrNull { nom ->
                (objet?.get(nom) as? JsonPrimitive)?.contentOrNull?.trim()?.toLongOrNull()
            }
            ?.takeIf { it > 0 }
        // On an update the existing id is returned when the server sends none; a creation without
        // a usable server id fails.
        return idServeur ?: idContact ?: throw IllegalStateException(
            "Le serveur n'a pas renvoyé l'identifiant du contact créé."
        )
    }

}
