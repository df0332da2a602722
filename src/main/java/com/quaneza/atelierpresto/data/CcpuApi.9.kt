/*
 * Wraps the webservice procedures for attachments: it reads and decodes an attachment list, caches
 * the attachment types, and adds or deletes attachments on an order or a price request. Each
 * public add or delete call passes a procedure name and an identifier key to one private helper.
 * That helper builds a JSON payload and hands it to posterEnregistrement along with the message
 * shown on refusal. The only shared state is the type cache held by this object.
 */
package com.quaneza.atelierpresto.data

import com.quaneza.atelierpresto.model.ElementReference
import com.quaneza.atelierpresto.model.PieceJointeCommande
import io.ktor.client.plugins.ResponseException
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The opt-in is needed because kotlin.io.encoding.Base64 is marked experimental.
 */
@OptIn(ExperimentalEncodingApi::class)
object CcpuApi {
    /**
     * Décode les pièces jointes (contenu encodé en Base64 MIME côté webservice).
     * Une pièce dont le contenu ne se décode pas est ignorée.
     */
    private suspend fun lirePiecesJointes(chemin: String): List<PieceJointeCommande> {
        // A ResponseException becomes an IllegalStateException carrying the server fault text. If
        // there is no fault text, the message falls back to the status code, for example "Erreur
        // serveur (500)", and the original exception is kept as the cause.
        val liste = try {
            tracked { lirePiecesJointesListe(chemin) }
        } catch (e: ResponseException) {
            throw IllegalStateException(faultString(e) ?: "Erreur serveur (${e.response.status.value})", e)
        }
        return liste.mapNotNull { dto ->
            val octets = runCatching { Base64.Mime.decode(dto.contenu.trim()) }.getOrNull() ?: return@mapNotNull null
            // Text fields are trimmed, and the extension is normalised the same way as on upload,
            // so " .PDF " becomes "pdf". An idPiece of zero or less becomes null.
            PieceJointeCommande(
                nom = dto.nom.trim(),
                type = dto.type.trim(),
                extension = dto.extension.trim().trimStart('.').lowercase(),
                contenu = octets,
                idPiece = dto.idPiece?.takeIf { it > 0L },
            )
        }
    }

    /** Types de pièces jointes possibles, mémorisés après la première lecture non vide. */
    private var cacheTypesPieceJointe: List<ElementReference>? = null

    suspend fun listeTypesPieceJointe(): List<ElementReference> {
        // Once a non-empty list has been stored, later calls return it without contacting the
        // server.
        cacheTypesPieceJointe?.let { return it }
        // An empty result is returned but not cached, so the next call queries the server again.
        return lireListe { listeTypesPieceJointeAppel() }.also { liste ->
            // On ne mémorise qu'une liste non vide.
            if (liste.isNotEmpty()) cacheTypesPieceJointe = liste
        }
    }

    /**
     * Ajoute une pièce jointe à la commande [idCommande] par la procédure
     * `ajout_piece_jointe_commande`. Le contenu binaire est encodé en Base64
     * (clé `piece_jointe`) ; l'extension est transmise en minuscules sans
     * point initial (ex. `pdf`).
     */
    suspend fun ajouterPieceJointeCommande(
        login: String,
        idCommande: Long,
        nom: String,
        type: String,
        extension: String,
        contenu: ByteArray,
    ) = ajouterPieceJointe("ajout_piece_jointe_commande", "idcommande", idCommande, login, nom, type, extension, contenu)

    /**
     * Ajoute une pièce jointe à la demande de prix [idDemande] par la procédure
     * `ajout_piece_jointe_demande_prix`. Même format que la commande ; seule
     * la clé d'identifiant change (`iddemandeprix`).
     */
    suspend fun ajouterPieceJointeDemandePrix(
        login: String,
        idDemande: Long,
        nom: String,
        type: String,
        extension: String,
        contenu: ByteArray,
    ) = ajouterPieceJointe("ajout_piece_jointe_demande_prix", "iddemandeprix", idDemande, login, nom, type, extension, contenu)

    /** Ajout d'une pièce jointe, paramétré par l'identifiant de la ligne parente. */
    private suspend fun ajouterPieceJointe(
        procedure: String,
        cleId: String,
        id: Long,
        login: String,
        nom: String,
        type: String,
        extension: String,
        contenu: ByteArray,
    ) {
        // The parent identifier is sent under the key chosen by the caller: idcommande or
        // iddemandeprix. The content is encoded with the default Base64 codec, and the extension
        // is normalised so that ".PDF" is sent as "pdf".
        val payload = buildJsonObject {
            put(cleId, id)
            put("nom_piece", nom.trim())
            put("type_piece", type.trim())
            put("extension", extension.trim().trimStart('.').lowercase())
            put("piece_jointe", Base64.encode(contenu))
            put("login", login)
        }.toString()
        // The refusal message quotes the trimmed name, which is the same value sent as nom_piece.
        posterEnregistrement(
            procedure,
            payload,
            "L'ajout de « ${nom.trim()} » a été refusé par le serveur.",
        )
    }

    /**
     * Supprime la pièce jointe [idPiece] de la commande [idCommande] via la
     * procédure `supprimer_piece_jointe_commande`.
     */
    suspend fun supprimerPieceJointeCommande(login: String, idCommande: Long, idPiece: Long) =
        supprimerPieceJointe("supprimer_piece_jointe_commande", "idcommande", idCommande, login, idPiece)

    /**
     * Supprime la pièce jointe [idPiece] de la demande de prix [idDemande]
     * via la procédure `supprimer_piece_jointe_demande_prix`.
     */
    suspend fun supprimerPieceJointeDemandePrix(login: String, idDemande: Long, idPiece: Long) =
        supprimerPieceJointe("supprimer_piece_jointe_demande_prix", "iddemandeprix", idDemande, login, idPiece)

    /**
     * Deletion identifies the attachment by idpiece and also sends the parent identifier and the
     * login.
     */
    private suspend fun supprimerPieceJointe(procedure: String, cleId: String, id: Long, login: String, idPiece: Long) {
        val payload = buildJsonObject {
            put("idpiece", idPiece)
            put(cleId, id)
            put("login", login)
        }.toString()
        posterEnregistrement(
            procedure,
            payload,
            "La suppression de la pièce jointe a été refusée par le serveur.",
        )
    }

}
