/*
 * Loads stock items and their certificate sheets from a remote JSON API, and publishes how many
 * calls are in flight. Every network read goes through `tracked`, which raises the activity
 * counters before the call and lowers them afterwards, so a screen can watch `activeRequests` and
 * `activeSaves`. The list loaders that take only a site start one coroutine per category and join
 * the results. The certificate loaders get the item's API id and send it to a named endpoint. They
 * lay the returned fields over the known item, keeping the existing value for any field that is
 * missing or blank, and decode the base64 PDFs.
 */
package com.quaneza.atelierpresto.data

import com.quaneza.atelierpresto.apiBaseUrl
import com.quaneza.atelierpresto.model.CertifTigeEcrou
import com.quaneza.atelierpresto.model.CertifTole
import com.quaneza.atelierpresto.model.ElementReference
import com.quaneza.atelierpresto.model.NuanceTigeEcrou
import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.model.TigeEcrouItem
import com.quaneza.atelierpresto.model.ToleCategory
import com.quaneza.atelierpresto.model.ToleCertif
import com.quaneza.atelierpresto.model.ToleItem
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlin.io.encoding.Base64
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

// Client de l'API CCPU : listes, fiches et certificats PDF (transmis en base64).
object CcpuApi {

    internal val BASE_URL = apiBaseUrl("https://portail.example")

    /**
     * Extra fields in a response are ignored rather than failing decoding, and `coerceInputValues`
     * replaces nulls or unknown values with the property default where one exists.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }
    /**
     * The client is built on first access and then shared by every call. With these settings a
     * whole request may run for up to 30 s, but connecting must succeed within 15 s.
     */
    internal val client: HttpClient by lazy {
        HttpClient {
            install(ContentNegotiation) { json(json) }
            install(HttpTimeout) {
                requestTimeoutMillis = 30_000
                connectTimeoutMillis = 15_000
                socketTimeoutMillis = 30_000
            }
        }
    }

    // Compteurs de requêtes en vol, tenus par `tracked` ; les écritures (`save`) ont leur propre
    // compteur.
    private val _activeRequests = MutableStateFlow(0)
    private val _activeSaves = MutableStateFlow(0)
    /**
     * These are read-only views for observers; only `tracked` changes the counters.
     */
    val activeRequests: StateFlow<Int> = _activeRequests.asStateFlow()
    val activeSaves: StateFlow<Int> = _activeSaves.asStateFlow()

    private const val API_ID_PREFIX = "ccpu-"

    // Clés possibles du PDF de chaque certificat dans la fiche tôle, par ordre de priorité.
    private val TOLE_CERTIF_KEYS: Map<ToleCertif, List<String>> = mapOf(
        ToleCertif.P265 to listOf("certif_p265gh", "certif_p265"),
        ToleCertif.P275 to listOf("certif_p275nl2", "certif_p275"),
        ToleCertif.A516 to listOf("certif_a516gr60", "certif_a516"),
        ToleCertif.CR_MO to listOf("certif_allier", "certif_10crmo"),
        ToleCertif.INOX to listOf("cerif_inox", "certif_inox"),
        ToleCertif.PREMOULE to listOf("certif_premoule"),
    )

    private var cacheTypesPieceJointe: List<ElementReference>? = null

    private const val PREFIXE_LIGNE_API = "cfl-api-"

    private var cacheFournisseurs: List<ElementReference>? = null
    private var cacheImputations: List<ElementReference>? = null
    private var cacheAffectations: List<ElementReference>? = null

    const val PREFIXE_COMMANDE_API = "cmd-api-"

    /**
     * The counters are raised before `block` and lowered in `finally`, so they return to their
     * previous value even when the block throws or the coroutine is cancelled. A save is counted
     * in both counters. The save counter goes up after the total and comes down before it, so an
     * observer never sees `activeSaves` higher than `activeRequests`.
     */
    private suspend fun <T> tracked(save: Boolean = false, block: suspend () -> T): T {
        _activeRequests.update { it + 1 }
        if (save) _activeSaves.update { it + 1 }
        try {
            return block()
        } finally {
            if (save) _activeSaves.update { it - 1 }
            _activeRequests.update { it - 1 }
        }
    }

    // ── Lecture ─────────────────────────────────────────────────────────────────
    suspend fun listTigesEcrous(
        nuanceApiId: Int,
        nuance: NuanceTigeEcrou,
        site: SiteImputation,
    ): List<TigeEcrouItem> = tracked {
        getTigesEcrous(nuanceApiId, nuance, site)
    }

    // Toutes les nuances du site, chargées en parallèle.
    suspend fun listTigesEcrous(site: SiteImputation): List<TigeEcrouItem> = coroutineScope {
        // Each nuance is tracked on its own, so with five entries the counter can reach 5.
        // `awaitAll` keeps the results in enum order. Inside `coroutineScope`, one failing nuance
        // cancels the others and the exception propagates.
        NuanceTigeEcrou.entries.map { nuance -> async { listTigesEcrous(nuance.apiId, nuance, site) } }
            .awaitAll().flatten()
    }

    suspend fun listToles(nuance: ToleCategory, site: SiteImputation): List<ToleItem> =
        tracked { getToles(nuance, site) }

    /**
     * This works like the rod/nut variant: one tracked call per `ToleCategory` entry, results in
     * enum order, and the first failure cancels the rest.
     */
    suspend fun listToles(site: SiteImputation): List<ToleItem> = coroutineScope {
        ToleCategory.entries.map { async { listToles(it, site) } }.awaitAll().flatten()
    }

    // Fiche complète + PDF certificats décodés (base64 → ByteArray). Renvoie null si l'item ne
    // porte pas d'id CCPU (donc sans fiche).
    suspend fun certifTole(item: ToleItem): CertifTole? {
        // An item without an API id returns at once, with no network call and no counter change.
        val certifTolenumcde = apiIdOf(item) ?: return null
        return tracked { postForJson("tole_certifs_less", certifTolenumcde)?.toCertifTole(item) }
    }

    /**
     * The sheet is merged over `base` field by field. A key that is absent, not a primitive or
     * blank keeps the value `base` already had.
     */
    internal fun JsonObject.toCertifTole(base: ToleItem): CertifTole {
        // Lecture d'un champ texte / numérique de la fiche.
        fun text(key: String): String? =
            (this[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
        fun number(key: String): Double? = text(key)?.toDoubleOrNull()

        // For each certificate, the first key in its list that holds non-blank text wins.
        // Whitespace such as line breaks is removed before decoding. A string that fails to decode
        // drops only that certificate, not the whole sheet.
        val pdfs = TOLE_CERTIF_KEYS.mapNotNull { (certif, keys) ->
            val b64 = keys.firstNotNullOfOrNull { key -> text(key) } ?: return@mapNotNull null
            val bytes = runCatching { Base64.decode(b64.filterNot { it.isWhitespace() }) }.getOrNull()
                ?: return@mapNotNull null
            certif to bytes
        }.toMap()
        // Both values are computed before `copy` because the total falls back on them. For
        // example, 4 plates at 250.0 kg give 1000.0. `toInt` truncates, so "3.9" becomes 3.
        val nbre = number("nombre_plaque")?.toInt() ?: base.nbrePlaques
        val poidsPlaque = number("poids_plaque") ?: base.poidsPlaqueKg
        // A `num_cde` of "0" counts as missing. An `imputation` id that matches no
        // `SiteImputation.apiId` keeps `base.site`. The `stock` value is matched
        // case-insensitively, so "TRUE" counts as true.
        val item = base.copy(
            repere = text("repere") ?: base.repere,
            noCoulee = text("num_coule") ?: base.noCoulee,
            noOrdre = text("num_ordre") ?: base.noOrdre,
            epaisseur = number("epaisseur")?.toInt() ?: base.epaisseur,
            dimension = text("dimension_plaque") ?: base.dimension,
            noCommande = text("num_cde")?.takeIf { it != "0" } ?: base.noCommande,
            // Dates ISO converties au format FR ; vides → on garde la valeur connue.
            dateCommande = isoToFr(text("date_commande")).ifEmpty { base.dateCommande },
            dateLivraison = isoToFr(text("date_livraison")).ifEmpty { base.dateLivraison },
            // Quand l'API ne renseigne pas `poids_total_plaque` (absent ou 0), on garde le total
            // calculé depuis nbre × poids plaque.
            poidsTotal = number("poids_total_plaque")?.takeIf { it > 0 } ?: (nbre * poidsPlaque),
            nbrePlaques = nbre,
            poidsPlaqueKg = poidsPlaque,
            prixHtTonnes = number("prix_ht_tonnes") ?: base.prixHtTonnes,
            prixVenteMinKg = number("prix_vente_mini") ?: base.prixVenteMinKg,
            site = number("imputation")?.toInt()
                ?.let { id -> SiteImputation.entries.firstOrNull { it.apiId == id } } ?: base.site,
            noBl = text("num_bl") ?: base.noBl,
            isHorsStock = when (text("stock")?.lowercase()) {
                "0", "false" -> false
                "1", "true" -> true
                else -> base.isHorsStock
            },
            // Présence des PDF d'après les certificats effectivement fournis.
            hasP265 = ToleCertif.P265 in pdfs,
            hasP275 = ToleCertif.P275 in pdfs,
            hasA516 = ToleCertif.A516 in pdfs,
            hasCrMo = ToleCertif.CR_MO in pdfs,
            hasInox = ToleCertif.INOX in pdfs,
            hasPremoule = ToleCertif.PREMOULE in pdfs,
        )
        // The `has…` flags and `pdfs` come from the same map, so a flag is true exactly when its
        // PDF bytes are present.
        return CertifTole(item, pdfs)
    }

    suspend fun certifTigeEcrou(item: TigeEcrouItem): CertifTigeEcrou? {
        // The same rule applies here: without an API id there is no request and the result is
        // null.
        val certifTolenumcde = apiIdOf(item) ?: return null
        return tracked {
            // A null response still counts as one tracked request, and it yields no certificate
            // rather than the bare item.
            val data = postForJson("tigecobray_certifs_less", certifTolenumcde) ?: return@tracked null
            // `poids` is used only when it is positive; zero or negative keeps the item's deposit
            // weight. `certifPdf` is null when the field is missing or its base64 does not decode.
            return@tracked CertifTigeEcrou(
                item = item,
                noDepot = data.textOf("num") ?: item.noDepot,
                noCoulee = data.textOf("num_coule") ?: item.noCoulee,
                ligne = data.textOf("ligne") ?: item.ligne,
                noCommande = data.textOf("num_commande") ?: item.noCommande,
                noLivraison = data.textOf("doc_livraison") ?: item.noLivraison,
                fabricantOrigine = data.textOf("fabricant_origine") ?: item.fabricantOrigine,
                poidsTotalDepot = data.numberOf("poids")?.takeIf { it > 0 } ?: item.poidsTotalDepot,
                poidsColonnette = data.numberOf("poids_colonette") ?: item.poidsColonnette,
                datePartie = isoToFr(data.textOf("date_partie")).ifEmpty { item.datePartie },
                certifPdf = data.textOf("certif_tigecobray_pdf")?.filterNot { it.isWhitespace() }
                    ?.let { runCatching { Base64.decode(it) }.getOrNull() },
            )
        }
    }

}
