/*
 * Wraps the CCPU API calls behind one object that turns HTTP error responses into
 * IllegalStateException, carrying the server's fault message or the status code. Assignment labels
 * are fetched once, normalised and cached. Supplier orders are fetched, and each received status
 * label is mapped to a known workflow status, first by exact match and then by keyword. A workflow
 * journal merges server-side steps with local steps and sorts them by a date key. Local stock
 * items are linked to API records by parsing their string id.
 */
package com.quaneza.atelierpresto.data

import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.ElementReference
import com.quaneza.atelierpresto.model.EvenementCommande
import com.quaneza.atelierpresto.model.StatutCommandeFournisseur
import com.quaneza.atelierpresto.model.TigeEcrouItem
import com.quaneza.atelierpresto.model.ToleItem
import io.ktor.client.plugins.ResponseException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Client de l'API CCPU : affectations, commandes fournisseurs et rattachement des items
 * de stock locaux à leur équivalent côté API.
 */
object CcpuApi {

    // ---------------------------------------------------------------- Affectations

    /** Cache des affectations : la liste n'est chargée qu'une fois. */
    private var cacheAffectations: List<ElementReference>? = null

    /**
     * Returns the cached list when present, so only the first successful call reaches the network.
     */
    suspend fun listeAffectations(): List<ElementReference> {
        cacheAffectations?.let { return it }
        // The cache is assigned only after success, so a failed load leaves it null and the next
        // call retries. An empty result is still cached, because it is non-null.
        return lireListe { requeteAffectations() }.also { cacheAffectations = it }
    }

    /** Nettoie les libellés (espaces parasites/doubles) et retire les vides. */
    private suspend fun lireListe(appel: suspend () -> List<ElementReference>): List<ElementReference> =
        try {
            // Only ResponseException is converted below; any other exception from the call
            // propagates unchanged.
            tracked { appel() }
        } catch (e: ResponseException) {
            // The server fault text is preferred; otherwise the message carries the HTTP status,
            // for example "Erreur serveur (500)".
            throw IllegalStateException(faultString(e) ?: "Erreur serveur (${e.response.status.value})", e)
        }.map { it.copy(libelle = it.libelle.trim().replace(Regex("\\s+"), " ")) }
            .filter { it.libelle.isNotEmpty() }

    /** Considère vrais les formats reconnus (true, 1, vrai, oui), sans tenir compte de la casse. */
    internal fun JsonElement.vrai(): Boolean =
        (this as? JsonPrimitive)?.contentOrNull?.trim()?.lowercase() in setOf("true", "1", "vrai", "oui")

    // ---------------------------------------------------------------- Commandes fournisseurs

    /**
     * Journal de workflow d'une commande : les étapes renseignées par le serveur, auxquelles
     * s'ajoutent les étapes saisies localement qui ne les recoupent pas, le tout trié dans
     * l'ordre chronologique.
     */
    private fun journalWorkflow(
        dateCommandeIso: String,
        w: WorkflowDto,
        locaux: List<EvenementCommande>,
    ): List<EvenementCommande> {
        // listOfNotNull drops every step that journalWorkflowEvt returns as null, so the journal
        // holds between zero and five server steps, in this order.
        val serveur = listOfNotNull(
            journalWorkflowEvt(isoToFr(dateCommandeIso), w.redacteur, "Création de la commande"),
            journalWorkflowEvt(w.dateHeureRedaction, w.redacteur, "Demande de validation envoyée"),
            journalWorkflowEvt(w.dateHeureVerification, w.verificateur, "Commande vérifiée"),
            journalWorkflowEvt(w.dateHeureApprobation, w.approbateur, "Commande approuvée"),
            journalWorkflowEvt(w.dateHeureEnvoiMail, w.expediteurMail, "Bon de commande envoyé au fournisseur"),
        )
        // Étapes locales : celles qui recoupent une étape serveur (même horodatage + même
        // auteur) sont écartées, la version serveur fait foi.
        val restants = locaux.filterNot { l -> serveur.any { it.horodatage == l.horodatage.trim() && it.auteur.equals(l.auteur.trim(), ignoreCase = true) } }
        // Tri stable : à clé égale, les étapes serveur restent avant les étapes locales.
        return (serveur + restants).sortedBy { cleChronologique(it.horodatage) }
    }

    /**
     * Clé de tri chronologique d'un horodatage du journal : « YYYYMMDDHHmm » à partir de
     * « dd/MM/yyyy à HH:mm » ; un horodatage sans date donne la clé vide.
     */
    internal fun cleChronologique(horodatage: String): String {
        // Day and month may have one or two digits. The time part is optional and may follow any
        // non-digit separator, such as " à ".
        val m = Regex("""(\d{1,2})/(\d{1,2})/(\d{4})(?:\D+(\d{1,2}):(\d{2}))?""").find(horodatage)
            ?: return ""
        // When the optional time group does not match, h and mi are empty strings rather than
        // null.
        val (j, mo, a, h, mi) = m.destructured
        return a + mo.padStart(2, '0') + j.padStart(2, '0') +
                h.ifEmpty { "0" }.padStart(2, '0') + mi.ifEmpty { "00" }
    }

    /**
     * Commandes d'un fournisseur ; le statut reçu est ramené à un statut d'étape
     * ([statutListe]).
     */
    suspend fun commandesDuFournisseur(idFournisseur: Long): List<CommandeFournisseur> =
        try {
            // Every entry is mapped through statutListe, so no order is left without a status.
            tracked { commandesDuFournisseurRequete(idFournisseur) }
        } catch (e: ResponseException) {
            throw IllegalStateException(faultString(e) ?: "Erreur serveur (${e.response.status.value})", e)
        }.map { it.toCommande(statutListe(it.statut)) }

    /**
     * Ramène le libellé de statut reçu à un statut : d'abord par correspondance exacte avec
     * le libellé ou l'étape d'un statut connu, sinon par mot-clé (approbation, puis
     * vérification/validation, sinon rédaction).
     */
    private fun statutListe(libelle: String): StatutCommandeFournisseur {
        // Matching ignores case and surrounding spaces.
        val l = libelle.trim().lowercase()
        StatutCommandeFournisseur.entries.firstOrNull {
            it.label.lowercase() == l || it.etape.lowercase() == l
        }?.let { return it }
        // Keywords are tested in this order, so a label containing both "approb" and "vérif" maps
        // to ATTENTE_APPROBATION. A label that matches nothing, including an empty one, falls to
        // EN_REDACTION.
        return when {
            l.contains("approb") -> StatutCommandeFournisseur.ATTENTE_APPROBATION
            // Both accented and unaccented spellings are accepted.
            l.contains("vérif") || l.contains("verif") || l.contains("valid") -> StatutCommandeFournisseur.ATTENTE_VERIFICATION
            else -> StatutCommandeFournisseur.EN_REDACTION
        }
    }

    /**
     * Statut correspondant exactement au libellé (libellé ou étape), seulement s'il est
     * vérifié ; null sinon.
     */
    private fun statutEnCours(libelle: String): StatutCommandeFournisseur? {
        // Uses the same exact match as statutListe but has no keyword fallback, so it returns null
        // for unknown labels and for statuses whose verifiee flag is false.
        val l = libelle.trim().lowercase()
        return StatutCommandeFournisseur.entries.firstOrNull {
            it.label.lowercase() == l || it.etape.lowercase() == l
        }?.takeIf { it.verifiee }
    }

    // ---------------------------------------------------------------- Rattachement local ↔ API

    /** Pour un item de stock local : id correspondant côté API (null si l'item n'a pas d'équivalent API). */
    fun apiIdOf(item: TigeEcrouItem): Long? = apiIdOf(item.id)
    /**
     * Example: the id "ccpu-42" gives 42, while "ccpu-abc" and "42" both give null. Only ids
     * carrying the prefix and followed by a valid Long resolve to an API id.
     */
    fun apiIdOf(item: ToleItem): Long? = apiIdOf(item.id)

    /** Les items issus de l'API portent un id « ccpu-<id API> ». */
    private fun apiIdOf(id: String): Long? = id.takeIf { it.startsWith("ccpu-") }?.removePrefix("ccpu-")?.toLongOrNull()

}
