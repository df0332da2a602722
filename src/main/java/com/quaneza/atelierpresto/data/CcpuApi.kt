/*
 * The one client of the company's JSON API (BASE_URL, set by apiBaseUrl): login and user accounts,
 * stock of sheets and of rods and nuts with their certificates, supplier orders and their
 * workflow, delivery notes, attachments, price requests, suppliers, products, imputations and
 * affectations. Each block below keeps the description it had as a separate file; the request
 * bodies that sit in top-level files of this package (FetchToles.kt, ConnecterAppel.kt, …) are
 * called under their own names.
 */
package com.quaneza.atelierpresto.data

import com.quaneza.atelierpresto.IdentifiantsGoogle
import com.quaneza.atelierpresto.apiBaseUrl
import com.quaneza.atelierpresto.model.AccesAdmin
import com.quaneza.atelierpresto.model.AchatProduit
import com.quaneza.atelierpresto.model.BonLivraison
import com.quaneza.atelierpresto.model.CertifTigeEcrou
import com.quaneza.atelierpresto.model.CertifTole
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.ContactFournisseur
import com.quaneza.atelierpresto.model.ContactMail
import com.quaneza.atelierpresto.model.DemandePrix
import com.quaneza.atelierpresto.model.Devise
import com.quaneza.atelierpresto.model.ElementReference
import com.quaneza.atelierpresto.model.EvenementCommande
import com.quaneza.atelierpresto.model.FicheProduit
import com.quaneza.atelierpresto.model.Fournisseur
import com.quaneza.atelierpresto.model.FournisseurConsulte
import com.quaneza.atelierpresto.model.LigneCommandeFournisseur
import com.quaneza.atelierpresto.model.LigneDemandePrix
import com.quaneza.atelierpresto.model.NouveauBonLivraison
import com.quaneza.atelierpresto.model.NuanceTigeEcrou
import com.quaneza.atelierpresto.model.PieceJointeCommande
import com.quaneza.atelierpresto.model.ProduitFournisseur
import com.quaneza.atelierpresto.model.ReferencesCommande
import com.quaneza.atelierpresto.model.RepereGenerator
import com.quaneza.atelierpresto.model.ResultatConnexion
import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.model.StatutCommandeFournisseur
import com.quaneza.atelierpresto.model.StatutDemandePrix
import com.quaneza.atelierpresto.model.TigeEcrouItem
import com.quaneza.atelierpresto.model.ToleCategory
import com.quaneza.atelierpresto.model.ToleCertif
import com.quaneza.atelierpresto.model.ToleItem
import com.quaneza.atelierpresto.model.Utilisateur
import com.quaneza.atelierpresto.model.ValidationCommande
import com.quaneza.atelierpresto.model.Valideur
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.math.round
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

object CcpuApi {

    /*
     * Wraps HTTP calls to one server: two GETs that return a PDF's raw bytes, keyed by two path ids
     * (the bodies of pdfBonCommande and pdfDemandePrix; the POST of a JSON string is postSave).
     */
    private suspend fun pdfBonCommandePdf(idCommande: Long, idDevise: Long): ByteArray =
        client.get("$BASE_URL/edition_pdf_commande/$idCommande/$idDevise")
            .readRawBytes()

    private suspend fun pdfDemandePrixPdf(idDemande: Long, idFournisseur: Long): ByteArray =
        client.get("$BASE_URL/pdf_demande_prix/$idDemande/$idFournisseur")
            .readRawBytes()

    /*
     * Loads stock items and their certificate sheets from a remote JSON API, and publishes how many
     * calls are in flight. Every network read goes through `tracked`, which raises the activity
     * counters before the call and lowers them afterwards, so a screen can watch `activeRequests` and
     * `activeSaves`. The list loaders that take only a site start one coroutine per category and join
     * the results. The certificate loaders get the item's API id and send it to a named endpoint. They
     * lay the returned fields over the known item, keeping the existing value for any field that is
     * missing or blank, and decode the base64 PDFs.
     */
    // Client de l'API CCPU : listes, fiches et certificats PDF (transmis en base64).
    internal val BASE_URL = apiBaseUrl("https://portail.example")

    /**
     * Extra fields in a response are ignored rather than failing decoding, and `coerceInputValues`
     * replaces nulls or unknown values with the property default where one exists.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }
    /**
     * The client is built on first access and then shared by every call. With these settings a
     * whole request may run for up to 30 s, but connecting must succeed within 15 s. With
     * expectSuccess, any non-2xx response throws instead of being returned.
     */
    internal val client: HttpClient by lazy {
        HttpClient {
            expectSuccess = true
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

    // Clés possibles du PDF de chaque certificat dans la fiche tôle, par ordre de priorité (la
    // première est celle envoyée).
    private val TOLE_CERTIF_KEYS: Map<ToleCertif, List<String>> = mapOf(
        ToleCertif.P265 to listOf("certif_p265gh", "certif_p265"),
        ToleCertif.P275 to listOf("certif_p275nl2", "certif_p275"),
        ToleCertif.A516 to listOf("certif_a516gr60", "certif_a516"),
        ToleCertif.CR_MO to listOf("certif_allier", "certif_10crmo"),
        ToleCertif.INOX to listOf("cerif_inox", "certif_inox"),
        ToleCertif.PREMOULE to listOf("certif_premoule"),
    )

    private const val PREFIXE_LIGNE_API = "cfl-api-"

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
        ListTigesEcrousFetch(nuanceApiId, site, nuance)()
    }

    // Toutes les nuances du site, chargées en parallèle (ListTigesEcrousAll : un appel par id
    // d'API de chaque nuance, dédoublonnés par id, triés par id décroissant).
    suspend fun listTigesEcrous(site: SiteImputation): List<TigeEcrouItem> = ListTigesEcrousAll(site)()

    suspend fun listToles(nuance: ToleCategory, site: SiteImputation): List<ToleItem> =
        tracked { getToles(nuance, site) }

    /**
     * This works like the rod/nut variant: one tracked call per `ToleCategory` entry, and the first
     * failure cancels the rest (listAllToles dedupes by id and sorts by id, newest first).
     */
    suspend fun listToles(site: SiteImputation): List<ToleItem> = listAllToles(site)

    // Fiche complète + PDF certificats décodés (base64 → ByteArray). Renvoie null si l'item ne
    // porte pas d'id CCPU (donc sans fiche).
    suspend fun certifTole(item: ToleItem): CertifTole? {
        // An item without an API id returns at once, with no network call and no counter change.
        val certifTolenumcde = apiIdOf(item) ?: return null
        return tracked { fetchCertifTole(certifTolenumcde, item) }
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
            poidsTotalCdeKg = number("poids_total_plaque")?.takeIf { it > 0 } ?: (nbre * poidsPlaque),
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
            certifP265 = ToleCertif.P265 in pdfs,
            certifP275 = ToleCertif.P275 in pdfs,
            certifA516 = ToleCertif.A516 in pdfs,
            certif10CrMo = ToleCertif.CR_MO in pdfs,
            certifInox = ToleCertif.INOX in pdfs,
            certifPremoul = ToleCertif.PREMOULE in pdfs,
        )
        // The `certif…` flags and `pdfs` come from the same map, so a flag is true exactly when its
        // PDF bytes are present.
        return CertifTole(item, pdfs)
    }

    suspend fun certifTigeEcrou(item: TigeEcrouItem): CertifTigeEcrou? {
        // The same rule applies here: without an API id there is no request and the result is
        // null.
        val certifTolenumcde = apiIdOf(item) ?: return null
        return tracked { certifTigeEcrouLoad(certifTolenumcde, item) }
    }

    /*
     * Sends certificate records and login requests to the CCPU JSON API. Each save builds a JSON
     * payload from the item, posts it, and treats a null id from apiIdOf as a creation, reading the
     * new id back from the response body. Login maps 401 and 403 to a refusal and turns other HTTP
     * errors into exceptions.
     */
    /**
     * Parle à l'API certifs du CCPU (format JSON).
     */
    /**
     * Unknown response fields are ignored, and null properties are left out of encoded
     * payloads rather than written as null.
     */
    private val jsonSauvegarde = Json { ignoreUnknownKeys = true; explicitNulls = false }

    suspend fun saveTigeEcrou(item: TigeEcrouItem, pdf: ByteArray? = null): TigeEcrouItem {
        val idCCPU = apiIdOf(item)
        val payload = jsonSauvegarde.encodeToString(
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

    // ── Authentification ──────────────────────────────────────────────────────

    /**
     * Lit la reponse de connexion du serveur. Tres tolerant :
     * forme [{...}], {...} ou booleen nu.
     */
    internal fun lireConnexion(body: String, login: String): ResultatConnexion {
        val racine = runCatching { Json.parseToJsonElement(body.trim()) }.getOrNull()
            ?: error("Réponse du serveur illisible.")
        val fiche: JsonObject? = when (racine) {
            is JsonObject -> racine
            is JsonArray -> racine.firstOrNull() as? JsonObject
            else -> null
        }
        if (fiche == null) {
            // Pas de fiche : le serveur a peut-etre repondu un simple booleen.
            val vrai = (racine as? JsonPrimitive)?.contentOrNull?.trim()?.lowercase()
                ?.let { it in setOf("true", "1", "vrai") } == true
            return if (vrai) ResultatConnexion.Autorise(Utilisateur(login = login))
                   else ResultatConnexion.Refuse("Identifiant ou mot de passe incorrect.")
        }
        val user = lireUtilisateur(fiche, login)
        val autorise = champBool(fiche, "autorise", "autorisé", "connexion", "resultat", "ok") ?: true
        val message = champTexte(fiche, "sMessage", "message")
        return when {
            !autorise -> ResultatConnexion.Refuse(message.ifEmpty { "Identifiant ou mot de passe incorrect." })
            !user.actif -> ResultatConnexion.Refuse(message.ifEmpty { "Ce compte est désactivé." })
            else -> ResultatConnexion.Autorise(user)
        }
    }

    private fun champBool(o: JsonObject, vararg cles: String): Boolean? {
        for (cle in cles) {
            val p = o[cle] as? JsonPrimitive ?: continue
            when (p.contentOrNull?.trim()?.lowercase()) {
                "1", "oui", "vrai", "true" -> return true
                "0", "non", "faux", "false", "" -> return false
            }
        }
        return null
    }

    private fun champTexte(o: JsonObject, vararg cles: String): String =
        cles.firstNotNullOfOrNull { (o[it] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { t -> t.isNotEmpty() } }
            .orEmpty()

    private fun lireUtilisateur(o: JsonObject, loginParDefaut: String): Utilisateur = Utilisateur(
        login = champTexte(o, "slogin", "login").ifEmpty { loginParDefaut },
        nom = champTexte(o, "nom"),
        prenom = champTexte(o, "prenom", "prénom"),
        email = champTexte(o, "email", "mail", "adresse_mail"),
        fonction = champTexte(o, "fonction"),
        redacteur = champBool(o, "redacteur", "rédacteur") ?: false,
        verificateur = champBool(o, "verificateur", "vérificateur") ?: false,
        approbateur = champBool(o, "approbateur") ?: false,
        droitModif = champBool(o, "bDroit_modif", "bdroit_modif", "droit_modif") ?: false,
        administrateur = champBool(o, "bAdministrateur", "badministrateur", "administrateur") ?: false,
        actif = champBool(o, "bActif", "actif", "utilisateur_actif") ?: true,
    )

    // ── Administration des comptes ────────────────────────────────────────────

    private fun JsonObjectBuilder.putAdmin(acces: AccesAdmin) {
        put("login_admin", acces.login)
        put("mot_de_passe_admin", acces.motDePasse)
    }

    /** Liste tous les comptes utilisateur du serveur, tries par login. */
    suspend fun listeUtilisateurs(acces: AccesAdmin): List<Utilisateur> {
        val payload = buildJsonObject { putAdmin(acces) }.toString()
        val body = try {
            tracked { listeUtilisateursBody(payload) }
        } catch (e: ResponseException) {
            throw IllegalStateException(
                faultString(e) ?: "Erreur serveur (${e.response.status.value})",
                e,
            )
        }
        val racine = runCatching { Json.parseToJsonElement(body.trim()) }.getOrNull()
        verifierReponse(body, "La liste des utilisateurs a été refusée par le serveur.")
        val tableau = (racine as? JsonArray)?.filterIsInstance<JsonObject>()
            ?: error("Réponse du serveur illisible.")
        return tableau
            .map { lireUtilisateur(it, "") }
            .filter { it.login.isNotEmpty() }
            .sortedBy { it.login }
    }

    /** Cree un compte. */
    suspend fun ajouterUtilisateur(acces: AccesAdmin, u: Utilisateur, motDePasse: String) {
        posterEnregistrement(
            "ajout_utilisateur_atelier",
            payloadUtilisateur(acces, u, motDePasse),
            "La création du compte a été refusée par le serveur.",
        )
    }

    /*
     * Sends JSON bodies by POST to the server to change or delete workshop user accounts and to read
     * supplier orders, then turns the replies into model objects. Write calls build a JSON object that
     * starts with the admin fields from putAdmin, then pass its text to posterEnregistrement with an
     * endpoint name and a refusal message. Read calls post their filter fields inside tracked, decode
     * the reply with json, and reshape the returned arrays into model lists.
     */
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

    /**
     * endpoint is joined to BASE_URL after a slash, and payload is sent unchanged as the JSON
     * body.
     */
    private suspend fun postSave(endpoint: String, payload: String): String {
        try {
            // The raw reply text is returned unparsed, and the request runs through tracked with
            // the flag set to true.
            return tracked(true) {
                client.post("$BASE_URL/$endpoint") {
                    contentType(ContentType.Application.Json)
                    setBody(payload)
                }.bodyAsText()
            }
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

    suspend fun listeCommandesFournisseurs(
        acheteur: String = "",
        affaire: String = "",
        numero: String = "",
        fournisseur: String = "",
    ): List<CommandeFournisseur> {
        // Each filter is trimmed and always sent, so "  " goes out as an empty string rather than
        // being left out of the body.
        val payload = buildJsonObject {
            put("redacteur", acheteur.trim())
            put("num_affaire", affaire.trim())
            put("idcommande", numero.trim())
            put("fournisseur", fournisseur.trim())
        }.toString()
        val reponse = tracked { listeCommandesFournisseursReponse(payload) }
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

    /*
     * Loads a supplier purchase order from a web service and merges its full record into the app's
     * order model. ouvrirCommandeParNumero searches the order list by number, keeps the exact match
     * and hands it to ouvrirCommandeFournisseur. That method fetches the detail record, filters and
     * maps its lines, and copies the result over the order it was given. Several fields that come back
     * blank fall back to values already in that order, so callers should pass the most complete order
     * they hold.
     */
    /** Ouvre la commande par son seul numéro. */
    suspend fun ouvrirCommandeParNumero(idCommande: Long): CommandeFournisseur {
        // The search receives the number as text and may return several orders. The next line
        // therefore picks the exact numeric match, and with no match the call throws instead of
        // opening another order.
        val commandes = listeCommandesFournisseurs(numero = idCommande.toString())
        val commande = commandes.firstOrNull { it.numero.toLong() == idCommande }
            ?: throw IllegalStateException("Commande $idCommande introuvable sur portail-commandes.example.")
        return ouvrirCommandeFournisseur(commande)
    }

    /** Récupère la fiche complète d'une commande. */
    suspend fun ouvrirCommandeFournisseur(commande: CommandeFournisseur): CommandeFournisseur {
        // The request identifies the order by its number; the order host follows the same
        // setting as BASE_URL (apiBaseUrl).
        val fiche = tracked {
            client.get(apiBaseUrl("https://portail-commandes.example") + "/ws/commande.ashx") {
                url {
                    parameters.append("f", "charger_commande_achat")
                    parameters.append("idCommande", commande.numero.toString())
                    parameters.append("idFournisseur", "")
                    parameters.append("numAffaire", "")
                    parameters.append("idDevise", "")
                }
            }.body<FicheCommandeFournisseurDto>()
        }
        // A false success flag raises an IllegalStateException carrying the server's message, or a
        // default message naming the order number when the server's message is blank.
        if (!fiche.succes) {
            throw IllegalStateException(fiche.messageErreur.ifBlank { "Commande ${commande.numero} introuvable." })
        }
        val fournisseur = fiche.fournisseur
        val livraison = fiche.livraison
        val workflow = fiche.workflow
        // Les lignes vides « Saisir ligne » du formulaire sont ignorées.
        val lignes = fiche.lignes
            .filterNot {
                // All three conditions must hold to drop a line. A line with that label but a
                // quantity of 2.0, or any non-zero price, is kept and mapped.
                it.quantite == 0.0 &&
                    it.prixUht == 0.0 &&
                    it.designation.trim().equals("Saisir ligne", ignoreCase = true)
            }
            .map { ligne ->
                LigneCommandeFournisseur(
                    id = "cfl-api-${ligne.idLigne}",
                    ref = ligne.ref.trim(),
                    designation = ouvrirCommandeFournisseurTexte(ligne.designation),
                    quantite = ligne.quantite,
                    prixHtUnite = ligne.prixUht,
                    remise = ligne.remise,
                )
            }
        // Ids of zero or below become null, so an idAffectation of 0 is stored as absent rather
        // than as a real reference.
        val references = ReferencesCommande(
            idFournisseur = fournisseur.idFournisseur.takeIf { it > 0 },
            idContact = fournisseur.contact.idContact.takeIf { it > 0 },
            idImputation = livraison.idSiteSociete.takeIf { it > 0 },
            idAffectation = fiche.idAffectation.takeIf { it > 0 },
        )
        // Runs of whitespace inside the name collapse to one space, so "A   B" becomes "A B".
        val contactNom = fournisseur.contact.nomComplet.trim()
            .replace(Regex("\\s+"), " ")
        // Empty parts are dropped before joining, so a supplier with no country yields two lines
        // and no trailing newline.
        val adresseFournisseur = listOf(
            ouvrirCommandeFournisseurTexte(fournisseur.adresse),
            ouvrirCommandeFournisseurLigneVille(fournisseur.codePostal, fournisseur.ville),
            fournisseur.pays.trim(),
        ).filter { it.isNotEmpty() }.joinToString("\n")
        // When every part is empty, the delivery address of the incoming order is kept.
        val adresseLivraison = listOf(
            livraison.nomSociete.trim(),
            ouvrirCommandeFournisseurTexte(livraison.adresse),
            ouvrirCommandeFournisseurLigneVille(livraison.codePostal, livraison.ville),
        ).filter { it.isNotEmpty() }.joinToString("\n").ifEmpty { commande.adresseLivraison }
        // Supplier, date, redactor and redactor email fall back to the incoming order when blank,
        // whereas numAffaire, observations and similar fields are overwritten even when blank.
        // verificationDemandeeA and approbationDemandeeA are not read from the record and are
        // carried over unchanged. deviseApi keeps the raw currency value beside the parsed devise.
        return commande.copy(
            fournisseur = fournisseur.nom.trim().ifEmpty { commande.fournisseur },
            date = isoToFr(fiche.dateCommande).ifEmpty { commande.date },
            redacteur = workflow.redacteur.trim().ifEmpty { commande.redacteur },
            emailRedacteur = workflow.adresseMailRedacteur.trim().ifEmpty { commande.emailRedacteur },
            lignes = lignes,
            affaire = fiche.numAffaire.trim(),
            affectation = fiche.libelleAffectation.trim(),
            refFournisseur = fiche.refFournisseur.trim(),
            dateLivraison = isoToFr(fiche.dateLivraisonPrevue),
            observations = ouvrirCommandeFournisseurTexte(fiche.observations),
            devise = Devise.depuisApi(fiche.devise),
            contact = ContactFournisseur(
                nom = contactNom,
                email = fournisseur.contact.email.trim(),
                telephone = fournisseur.contact.telephone.trim(),
            ),
            adresseFournisseur = adresseFournisseur,
            adresseLivraison = adresseLivraison,
            journal = journalWorkflow(fiche.dateCommande, workflow, commande.journal),
            totalHtServeur = fiche.totalHt,
            deviseApi = fiche.devise,
            references = references,
            validation = ValidationCommande(
                demandeEnvoyeeLe = workflow.dateHeureRedaction.trim(),
                verificationDemandeeA = commande.validation.verificationDemandeeA,
                verificateur = workflow.verificateur.trim(),
                verifieeLe = workflow.dateHeureVerification.trim(),
                approbationDemandeeA = commande.validation.approbationDemandeeA,
                approbateur = workflow.approbateur.trim(),
                approuveeLe = workflow.dateHeureApprobation.trim(),
                expediteur = workflow.expediteurMail.trim(),
                commandeEnvoyeeLe = workflow.dateHeureEnvoiMail.trim(),
            ),
        )
    }

    /*
     * Wraps the supplier-order server calls for delivery notes and order validation as suspend
     * functions. Each one builds a JSON body or a query, runs the call inside tracked, and turns a
     * ResponseException into an IllegalStateException. That exception carries the server's fault text
     * from faultString, or "Erreur serveur (status)" when there is none, and keeps the original
     * exception as its cause. Replies to write calls are passed to verifierReponse with a refusal
     * message suited to the caller. Dates are converted between French and ISO form, and PDFs travel
     * as Base64 text.
     */
    /**
     * Appels HTTP vers le module commande fournisseur.
     *
     * En cas d'échec serveur, les fonctions lèvent une [IllegalStateException] portant le message
     * renvoyé par le serveur, ou à défaut le code HTTP.
     */
    // ---------------------------------------------------------------------------------------------
    // Bons de livraison
    // ---------------------------------------------------------------------------------------------

    suspend fun bonsLivraisonCommande(idCommande: Int): List<BonLivraison> {
        // For example, a 500 reply with no fault text becomes an IllegalStateException whose
        // message is "Erreur serveur (500)".
        val dtos = try {
            tracked { bonsLivraisonCommandeListe(idCommande) }
        } catch (e: ResponseException) {
            val upstream = faultString(e)
            throw IllegalStateException(upstream ?: "Erreur serveur (${e.response.status.value})", e)
        }
        return dtos.map { bl ->
            val base64 = bl.buffPdf.filterNot { it.isWhitespace() }
            // Text fields are trimmed. An empty payload gives a null pdf, and a payload that still
            // fails to decode also gives null, so one bad PDF does not fail the whole list.
            BonLivraison(
                id = bl.idBl,
                numero = bl.numBl.trim(),
                dateAjout = isoToFr(bl.dateAjout),
                verificateur = bl.verificateur.trim(),
                approbateur = bl.approbateur.trim(),
                dateApprobation = isoToFr(bl.dateApprobation),
                etat = bl.etat.trim(),
                pdf = if (base64.isEmpty()) null else runCatching { Base64.decode(base64) }.getOrNull(),
            )
        }
    }

    /**
     * Ajout d'un bon de livraison. Lève en cas d'échec serveur.
     * Renvoie le statut de commande renvoyé par le serveur ; [null] s'il est absent de la réponse.
     */
    suspend fun ajouterBonLivraison(
        idCommande: Int,
        bl: NouveauBonLivraison,
    ): StatutCommandeFournisseur? {
        val corps = buildJsonObject {
            put("idcommande", idCommande)
            put("num_bl", bl.numero.trim())
            put("date_reception", frToIso(bl.dateReception))
            put("verificateur", bl.verificateur.trim())
            // The boolean partielle flag is sent as the literal state "Partielle" or "Complète".
            put("etat", if (bl.partielle) "Partielle" else "Complète")
            // A missing file name or PDF is sent as an empty string, so both keys are always
            // present in the body.
            put("nom_fichier", bl.nomFichier ?: "")
            put("buff_pdf", bl.pdf?.let { Base64.encode(it) } ?: "")
        }.toString()
        val reponse = try {
            tracked(save = true) { sendBonLivraison(corps) }
        } catch (e: ResponseException) {
            val upstream = faultString(e)
            throw IllegalStateException(upstream ?: "Erreur serveur (${e.response.status.value})", e)
        }
        val json = verifierReponse(reponse, "L'ajout du bon de livraison a été refusé par le serveur.")
        // A status is read only when statut_commande is a JSON primitive. A missing reply, a
        // missing key, a non-primitive value or JSON null all give null, and any other value is
        // mapped through statutEnCours.
        return (json?.get("statut_commande") as? JsonPrimitive)?.contentOrNull?.let(::statutEnCours)
    }

    // ---------------------------------------------------------------------------------------------
    // Processus de validation : demande_verification_commande / demande_approbation_commande.
    // ---------------------------------------------------------------------------------------------

    suspend fun demanderVerification(idCommande: Int, demandeur: String, destinataire: Valideur) {
        // Verification and approval requests share demanderValidation and differ only in the
        // endpoint name, the role field and the wording of the message.
        demanderValidation("demande_verification_commande", "verificateur", idCommande, demandeur, destinataire, "de vérification")
    }

    suspend fun demanderApprobation(idCommande: Int, demandeur: String, destinataire: Valideur) {
        demanderValidation("demande_approbation_commande", "approbateur", idCommande, demandeur, destinataire, "d'approbation")
    }

    /**
     * Approbation d'une commande. Lève en cas d'échec serveur.
     */
    suspend fun approuverCommande(idCommande: Int, approbateur: String) {
        val corps = buildJsonObject {
            put("idcommande", idCommande)
            put("approbateur", approbateur.trim())
        }.toString()
        val reponse = try {
            tracked(save = true) { approuverCommandeBody(corps) }
        } catch (e: ResponseException) {
            val upstream = faultString(e)
            throw IllegalStateException(upstream ?: "Erreur serveur (${e.response.status.value})", e)
        }
        // The parsed reply is discarded, and the call is kept only for its check of the response
        // against the refusal message.
        verifierReponse(reponse, "L'approbation de la commande $idCommande a été refusée par le serveur.")
    }

    /*
     * Sends validation requests, supplier order cancellations and dispatch records, and fetches
     * purchase-order PDFs and attachment lists from the server. Each call runs its request inside
     * tracked and turns a ktor ResponseException into an IllegalStateException. The exception's
     * message comes from faultString or, failing that, the HTTP status code. The reply body is then
     * checked: JSON replies go through verifierReponse, which throws when the server signals a
     * refusal, and PDF bytes go through verifierPdf.
     */
    // ── Validation / suivi ────────────────────────────────────────────────────

    /**
     * Envoie à [endpoint] une demande de validation pour la commande [idCommande] : le demandeur
     * est rangé sous la clef [role], l'adresse du destinataire sous `email_<role>`.
     * [nature] ne sert qu'au message d'erreur.
     */
    private suspend fun demanderValidation(
        endpoint: String,
        role: String,
        idCommande: Int,
        demandeur: String,
        destinataire: Valideur,
        nature: String
    ) {
        // For example, role "valideur", idCommande 42 and demandeur " abc " give
        // {"idcommande":42,"valideur":"abc","email_valideur":<destinataire.email>}. Only the
        // requester's name is trimmed.
        val payload = buildJsonObject {
            put("idcommande", idCommande)
            put(role, demandeur.trim())
            put("email_$role", destinataire.email)
        }.toString()
        val body = try {
            tracked(true) { posterEnregistrementBody(endpoint, payload) }
        } catch (e: ResponseException) {
            // The ResponseException is kept as the cause. Without a fault string the message
            // reads, for example, "Erreur serveur (500)".
            throw IllegalStateException(
                faultString(e) ?: "Erreur serveur (${e.response.status.value})", e
            )
        }
        // The returned object is ignored here, so a body that is not JSON is accepted without
        // error.
        verifierReponse(body,
            "La demande $nature de la commande $idCommande a été refusée par le serveur."
        )
    }

    /**
     * Lit la réponse JSON du serveur (objet, ou tableau dont le premier élément est un objet) et
     * lève une erreur si elle signale un refus, avec le message du serveur ou [messageDefaut].
     * Renvoie null si la réponse n'est pas du JSON.
     */
    private fun verifierReponse(body: String, messageDefaut: String): JsonObject? {
        // A parse failure yields null instead of throwing, so any non-JSON reply counts as
        // success.
        val element = runCatching { Json.parseToJsonElement(body.trim()) }.getOrNull()
            ?: return null
        // For an array, only the first element is examined. An empty array, or one whose first
        // element is not an object, leaves objet null.
        val objet = when (element) {
            is JsonObject -> element
            is JsonArray -> element.firstOrNull() as? JsonObject
            else -> null
        }
        // A refusal under any one of the four key spellings fails the call. Absent keys pass null
        // to verifierReponseRefus.
        val echec = if (objet != null) {
            listOf("Succes", "succes", "Success", "success").any {
                verifierReponseRefus(objet[it] as? JsonPrimitive)
            }
        } else {
            // With no object, the top-level element itself is tested, but only when it is a
            // primitive. An array without a leading object passes null.
            verifierReponseRefus(element as? JsonPrimitive)
        }
        if (echec) {
            // The first of these keys with non-blank trimmed text wins, in the order listed. When
            // objet is null, no message is found and messageDefaut is used.
            val msg = listOf("MessageErreur", "sMessage", "message").firstNotNullOfOrNull {
                (objet?.get(it) as? JsonPrimitive)?.contentOrNull?.trim()?.ifEmpty { null }
            }
            throw IllegalStateException(msg ?: messageDefaut)
        }
        return objet
    }

    /** Convertit une date `jj/mm/aaaa` en `aaaa-mm-jj` ; toute autre forme est renvoyée telle quelle. */
    private fun frToIso(date: String): String {
        // The parts are neither validated nor padded, so "1/2/3" becomes "3-2-1". A string with
        // two or four slashes comes back trimmed but otherwise unchanged.
        val p = date.trim().split("/")
        return if (p.size == 3) "${p[2]}-${p[1]}-${p[0]}" else date.trim()
    }

    // ── Bon de commande ───────────────────────────────────────────────────────

    /** Annule la commande fournisseur [idCommande]. */
    suspend fun annulerCommandeFournisseur(idCommande: Int) {
        val body = try {
            tracked(true) { annulerCommandeFournisseurBody(idCommande) }
        } catch (e: ResponseException) {
            throw IllegalStateException(
                faultString(e) ?: "Erreur serveur (${e.response.status.value})", e
            )
        }
        verifierReponse(body,
            "L'annulation de la commande $idCommande a été refusée par le serveur."
        )
    }

    /** Enregistre l'envoi au fournisseur de la commande [idCommande]. */
    suspend fun envoiCommandeFournisseur(idCommande: Int) {
        val body = try {
            tracked(true) { envoiCommandeFournisseurBody(idCommande) }
        } catch (e: ResponseException) {
            throw IllegalStateException(
                faultString(e) ?: "Erreur serveur (${e.response.status.value})", e
            )
        }
        verifierReponse(body,
            "L'enregistrement de l'envoi de la commande $idCommande a été refusé par le serveur."
        )
    }

    suspend fun pdfBonCommande(idCommande: Long, idDevise: Long): ByteArray {
        val data = try {
            // Unlike the other calls, tracked is invoked here without an argument.
            tracked { pdfBonCommandePdf(idCommande, idDevise) }
        } catch (e: ResponseException) {
            throw IllegalStateException(
                faultString(e) ?: "Erreur serveur (${e.response.status.value})", e
            )
        }
        // verifierPdf checks the raw bytes, and its fallback message names the order.
        return verifierPdf(data,
            "Le serveur n'a pas renvoyé de PDF pour la commande $idCommande."
        )
    }

    // ── Pièces jointes ────────────────────────────────────────────────────────

    /** Pièces jointes liées à une commande (`liste_piece_jointe_commande`). */
    suspend fun piecesJointesCommande(idCommande: Long): List<PieceJointeCommande> =
        lirePiecesJointes("liste_piece_jointe_commande/$idCommande")

    /** Pièces jointes liées à une demande de prix (`liste_piece_jointe_demande_prix`). */
    suspend fun piecesJointesDemandePrix(idDemande: Long): List<PieceJointeCommande> =
        lirePiecesJointes("liste_piece_jointe_demande_prix/$idDemande")

    /*
     * Wraps the webservice procedures for attachments: it reads and decodes an attachment list, caches
     * the attachment types, and adds or deletes attachments on an order or a price request. Each
     * public add or delete call passes a procedure name and an identifier key to one private helper.
     * That helper builds a JSON payload and hands it to posterEnregistrement along with the message
     * shown on refusal. The only shared state is the type cache held by this object.
     */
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

    /*
     * Turns server data on price requests into model objects. listeDemandesPrix posts a JSON filter
     * body and maps each returned entry to a summary DemandePrix. ficheDemandePrix fetches one request
     * by id and builds its header, lines and consulted suppliers. Both wrap the fetch in tracked and
     * rethrow a ResponseException as an IllegalStateException. Ids of zero or below become null, and
     * text fields are trimmed.
     */
    // --- Demandes de prix -----------------------------------------------------------------

    // Appel JSON des demandes de prix : recherche texte libre, rédacteur et statut facultatifs.
    suspend fun listeDemandesPrix(
        recherche: String = "",
        redacteur: String = "",
        statut: StatutDemandePrix? = null,
    ): List<DemandePrix> {
        // All three keys are always sent: blank filters go as trimmed strings and a null status as
        // "", so " Dupont " becomes "Dupont".
        val body = buildJsonObject {
            put("recherche", recherche.trim())
            put("redacteur", redacteur.trim())
            put("statut", statut?.api ?: "")
        }.toString()
        val liste = try {
            tracked { fetchDemandesPrixListe(body) }
        } catch (e: ResponseException) {
            // The original exception is kept as the cause; when faultString returns null, a 500
            // response gives the message "Erreur serveur (500)".
            throw IllegalStateException(faultString(e) ?: "Erreur serveur (${e.response.status.value})", e)
        }
        // An idCommande of 0 or below maps to null, so callers test for presence instead of
        // comparing with zero.
        return liste.map { dto ->
            DemandePrix(
                id = dto.idDemande,
                date = isoToFr(dto.dateDemande),
                objet = dto.objet.trim(),
                affaire = dto.affaire.trim(),
                redacteur = dto.redacteur.trim(),
                statut = StatutDemandePrix.depuisApi(dto.statut),
                idCommande = dto.idCommande?.takeIf { it > 0 },
                nbFournisseurs = dto.nbFournisseurs,
                nbEnvois = dto.nbEnvois,
            )
        }
    }

    // Appel JSON du détail d'une demande de prix : en-tête, lignes et récapitulatif des
    // consultations fournisseurs (contact, date d'envoi).
    suspend fun ficheDemandePrix(idDemande: Long): DemandePrix {
        val dto = try {
            tracked { fetchFicheDemandePrix(idDemande) }
        } catch (e: ResponseException) {
            throw IllegalStateException(faultString(e) ?: "Erreur serveur (${e.response.status.value})", e)
        }
        // Each line id gets a prefix, so idLigne 42 gives id "api-42", while idLigne keeps the raw
        // number.
        val lignes = dto.lignes.map { ligne ->
            LigneDemandePrix(
                cle = "api-${ligne.idLigne}",
                idLigne = ligne.idLigne,
                ref = ligne.ref.trim(),
                designation = ficheDemandePrixTexte(ligne.designation),
                quantite = ligne.quantite,
            )
        }
        // idContact is set to null unless it is positive, and dateEnvoi goes through dateHeureFr,
        // while the request's own dates go through isoToFr.
        val fournisseurs = dto.fournisseurs.map { f ->
            FournisseurConsulte(
                idFournisseur = f.idFournisseur,
                nom = f.nom.trim(),
                idContact = f.idContact?.takeIf { it > 0 },
                emailContact = f.emailContact.trim(),
                dateEnvoi = dateHeureFr(f.dateEnvoi),
            )
        }
        // Imputation, desired reply date, observations, lines and suppliers are filled only here;
        // listeDemandesPrix does not set them.
        return DemandePrix(
            // Id de la fiche s'il est positif, sinon l'id demandé.
            id = dto.idDemande.takeIf { it > 0 } ?: idDemande,
            date = isoToFr(dto.dateDemande),
            objet = dto.objet.trim(),
            affaire = dto.affaire.trim(),
            idImputation = dto.idImputation?.takeIf { it > 0 },
            dateReponseSouhaitee = isoToFr(dto.dateReponseSouhaitee),
            observations = ficheDemandePrixTexte(dto.observations),
            redacteur = dto.redacteur.trim(),
            statut = StatutDemandePrix.depuisApi(dto.statut),
            idCommande = dto.idCommande?.takeIf { it > 0 },
            lignes = lignes,
            fournisseurs = fournisseurs,
        )
    }

    /*
     * Builds JSON payloads for supplier price requests and for recording that a request was sent, then
     * posts them through posterEnregistrement with a refusal message. It also fetches the PDF for one
     * supplier. A request whose id is null goes to the creation endpoint and carries an editor. A
     * request with an id goes to the modification endpoint. Saving returns the server's positive id,
     * or else the existing one.
     */
    suspend fun enregistrerDemandePrix(login: String, d: DemandePrix): Long {
        val payload = buildJsonObject {
            // A missing id is written as an explicit JSON null rather than left out, and the same
            // null test picks the creation endpoint and message below.
            if (d.id == null) put("iddemande", JsonNull) else put("iddemande", d.id)
            put("objet", d.objet.trim())
            put("affaire", d.affaire.trim())
            put("idimputation", d.idImputation)
            val dateRep = d.dateReponseSouhaitee.trim()
            put("date_reponse_souhaitee", if (dateRep.isNotEmpty()) frToIso(dateRep) else "")
            // Line endings are normalised: CRLF and lone CR become LF, the text is trimmed, then
            // every LF becomes CRLF, so "a\rb\n" is sent as "a\r\nb".
            put("observations", d.observations.replace("\r\n", "\n").replace('\r', '\n').trim().replace("\n", "\r\n"))
            put("lignes", buildJsonArray {
                // Lines flagged vide are never sent, and the order of the remaining lines is kept.
                d.lignes.filterNot { it.vide }.forEach { ligne ->
                    add(buildJsonObject {
                        if (ligne.idLigne == null) put("idligne", JsonNull) else put("idligne", ligne.idLigne)
                        put("ref", ligne.ref.trim())
                        put(
                            "designation",
                            ligne.designation.replace("\r\n", "\n").replace('\r', '\n').trim().replace("\n", "\r\n")
                        )
                        put("quantite", ligne.quantite)
                    })
                }
            })
            put("fournisseurs", buildJsonArray {
                d.fournisseurs.forEach { f ->
                    add(buildJsonObject {
                        put("idfournisseur", f.idFournisseur)
                        put("idcontact", f.idContact)
                    })
                }
            })
            put("login", login)
            // Le rédacteur n'est envoyé qu'à la création ; à défaut, le login en tient lieu.
            if (d.id == null) put("redacteur", d.redacteur.trim().ifBlank { login })
        }.toString()
        val endpoint = if (d.id == null) "ajout_demande_prix_fournisseur"
        else "modification_demande_prix_fournisseur"
        val refus = if (d.id == null) "La création de la demande de prix a été refusée par le serveur."
        else "L'enregistrement de la demande de prix a été refusé par le serveur."
        val json = posterEnregistrement(endpoint, payload, refus)
        // The id is read under three key spellings, and the first value that parses as a Long
        // wins. Values that are missing, non-numeric or not above zero count as absent.
        val id = listOf("iddemande", "IDdemande", "idDemande")
            .firstNotNullOfOrNull { key -> (json?.get(key) as? JsonPrimitive)?.contentOrNull?.trim()?.toLongOrNull() }
            ?.takeIf { it > 0L }
        // On modification, the known id is the fallback. On creation with no usable id, error
        // throws IllegalStateException.
        return id ?: d.id
        ?: error("Le serveur n'a pas renvoyé le numéro de la demande de prix créée.")
    }

    /** PDF de la demande de prix adressée à un fournisseur. */
    suspend fun pdfDemandePrix(idDemande: Long, idFournisseur: Long): ByteArray {
        val pdf = try {
            tracked { pdfDemandePrixPdf(idDemande, idFournisseur) }
        } catch (e: ResponseException) {
            // The server's fault text is preferred, otherwise the HTTP status is used, as in
            // "Erreur serveur (500)". The original exception is kept as the cause.
            throw IllegalStateException(
                faultString(e) ?: "Erreur serveur (${e.response.status.value})",
                e
            )
        }
        // The bytes reach the caller only after verifierPdf accepts them.
        return verifierPdf(pdf, "Le serveur n'a pas renvoyé de PDF pour la demande de prix $idDemande.")
    }

    /** Enregistre auprès du serveur l'envoi de la demande de prix au fournisseur. */
    suspend fun envoiDemandePrix(login: String, idDemande: Long, idFournisseur: Long) {
        posterEnregistrement(
            "envoi_demande_prix",
            buildJsonObject {
                put("iddemande", idDemande)
                put("idfournisseur", idFournisseur)
                put("login", login)
            }.toString(),
            "L'enregistrement de l'envoi a été refusé par le serveur."
        )
    }

    /*
     * Sends price-request and supplier-order actions to the server as JSON payloads built with
     * kotlinx.serialization, and fetches the Google credentials tied to a login. Server rejections
     * surface as IllegalStateException, carrying the server's fault text when one can be read and a
     * French default message otherwise. Two private helpers check that a binary response is a PDF and
     * turn an ISO date into French text.
     */
    /**
     * Transmet au serveur la transformation d'une demande de prix en
     * commande fournisseur.
     */
    suspend fun transformerDemandePrix(
        login: String,
        idDemande: Long,
        idFournisseur: Long,
        idCommande: Long
    ) {
        // All keys here are lowercase, while creerCommandeFournisseur sends idFournisseur in
        // camelCase; each call keeps its own spelling.
        val payload = buildJsonObject {
            put("iddemande", idDemande)
            put("idfournisseur", idFournisseur)
            put("idcommande", idCommande)
            put("login", login)
        }.toString()
        posterEnregistrement(
            "transformer_demande_prix",
            payload,
            "La clôture de la demande de prix a été refusée par le serveur."
        )
    }

    /**
     * Annule une demande de prix côté serveur.
     */
    suspend fun annulerDemandePrix(idDemande: Long) {
        val body = try {
            tracked(save = true) { annulerDemandePrixBody(idDemande) }
        } catch (e: ResponseException) {
            throw IllegalStateException(
                faultString(e) ?: "Erreur serveur (${e.response.status.value})", e
            )
        }
        verifierReponse(
            body,
            "L'annulation de la demande de prix $idDemande a été refusée par le serveur."
        )
    }

    /**
     * Vérifie qu'une réponse binaire est bien un PDF. Sinon, lève le
     * faultstring renvoyé par le serveur, ou messageDefaut à défaut.
     */
    private fun verifierPdf(pdf: ByteArray, messageDefaut: String): ByteArray {
        // The size check comes first because decodeToString(0, 4) throws on arrays shorter than
        // four bytes.
        val entete = pdf.size >= 4 && pdf.decodeToString(0, 4) == "%PDF"
        if (entete) return pdf
        val texte = pdf.decodeToString().trim()
        // Any non-PDF body is read as {"fault":{"faultstring":...}}. Non-JSON text, a missing
        // "fault" or a failed cast becomes null through runCatching, so messageDefaut is used.
        val detail = runCatching {
            val fault = (Json.parseToJsonElement(texte) as JsonObject)["fault"] as JsonObject
            fault["faultstring"]?.jsonPrimitive?.contentOrNull
        }.getOrNull()
        throw IllegalStateException(detail ?: messageDefaut)
    }

    /**
     * Date ISO, avec heure éventuelle -> date française, suivie de
     * « à HH:mm » si une heure est présente.
     */
    private fun dateHeureFr(s: String): String {
        val date = isoToFr(s)
        // When isoToFr gives an empty string, no time is appended.
        if (date.isEmpty()) return ""
        // The first ten characters hold the date part and are dropped, then a leading T is removed
        // and five characters are kept, so a time written with seconds after the T yields HH:mm.
        val heure = s.trim().drop(10).trim().removePrefix("T").take(5)
        return if (heure.matches(Regex("\\d{2}:\\d{2}"))) "$date à $heure" else date
    }

    /**
     * Récupère auprès du serveur les identifiants Google associés au login.
     */
    suspend fun identifiantsGmail(login: String): IdentifiantsGoogle {
        val payload = buildJsonObject { put("login", login.trim()) }.toString()
        val reponse = try {
            tracked { identifiantsGmailReponse(payload) }
        } catch (e: ResponseException) {
            throw IllegalStateException(
                "Configuration Gmail : " + (faultString(e) ?: "erreur serveur (${e.response.status.value})"),
                e
            )
        }
        // A reply the server marks as failed is reported with its messageErreur, or with the
        // default text when that message is blank.
        if (!reponse.succes) {
            throw IllegalStateException(
                "Configuration Gmail : " +
                    reponse.messageErreur.ifBlank { "refusée par portail.example." }
            )
        }
        return IdentifiantsGoogle(
            clientIdBureau = reponse.clientIdBureau.trim(),
            clientSecretBureau = reponse.clientSecretBureau.trim(),
            clientIdWeb = reponse.clientIdWeb.trim()
        )
    }

    /**
     * Crée la commande fournisseur et renvoie l'identifiant lu dans la
     * réponse du serveur.
     */
    suspend fun creerCommandeFournisseur(
        login: String,
        redacteur: String,
        dateCommande: String,
        idFournisseur: Long,
        idContact: Long?,
        idImputation: Long,
        idAffectation: Long
    ): Long {
        val payload = buildJsonObject {
            put("login", login.trim())
            put("redacteur", redacteur.trim())
            put("date_commande", frToWebDev(dateCommande))
            put("idFournisseur", idFournisseur)
            // idContact may be null, and put then writes a JSON null rather than omitting the key.
            put("idContact", idContact)
            put("idImputation", idImputation)
            put("idAffectation", idAffectation)
        }.toString()
        // postSave sends the payload and lireCreation extracts the new order's identifier from its
        // response.
        return lireCreation(postSave("creation_commande_fournisseur", payload))
    }

    /*
     * Sends supplier orders to the server as JSON, reads the order number the server returns on
     * creation, and fetches the supplier list. The order save first drops empty lines, then builds one
     * payload from the header and the kept lines, posts it and has the reply checked. The creation
     * reader accepts an object, an array holding an object, or a bare number. The object holds the
     * unfiltered supplier list between calls.
     */
    /**
     * Holds the list fetched with a blank search and is shared by every caller of the object. It
     * is only filled by an unfiltered call, so filtered results never replace it. Set back to
     * null only by a supplier save whose reply gets past verifierReponse.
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
        return lireListe { fetchFournisseursListe(payload) }.also { if (recherche.isBlank()) cacheFournisseurs = it }
    }

    /*
     * Sends supplier records to the CCPU web service as JSON and reads them back.
     * enregistrerFournisseur builds a trimmed payload, posts it, checks the reply with verifierReponse
     * and extracts the stored id. listeGlobaleFournisseurs posts a search string to its own endpoint
     * and maps each returned DTO into a Fournisseur with cleaned text fields. Both wrap the request in
     * tracked, run it on Dispatchers.IO and turn a ResponseException into an IllegalStateException.
     * The object's one shared field, cacheFournisseurs, is reset by a save.
     */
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
                    client.post("$BASE_URL/enregistrer_fournisseur") {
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
                    client.post("$BASE_URL/liste_globale_fournisseurs") {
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

    /*
     * Fetches supplier product lists from two purchasing endpoints and maps the returned rows into
     * ProduitFournisseur values. Both functions follow the same path: build a JSON payload of trimmed
     * filters, POST it with a JSON content type, reject non-success
     * statuses, decode a list of ProduitFournisseurDto, then normalise the text fields. Server
     * failures reach callers as IllegalStateException.
     */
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
            tracked { produitsFournisseurListe(payload) }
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
                val response = client.post("$BASE_URL/liste_globale_produits") {
                    contentType(ContentType.Application.Json); setBody(payload)
                }
                // A response that is not 2xx and raised no ResponseException still fails here, for
                // example with "Erreur serveur (500)".
                if (!response.status.isSuccess()) error("Erreur serveur (${response.status.value})")
                response.body<List<ProduitFournisseurDto>>()
            }
        } catch (e: ResponseException) {
            throw IllegalStateException(faultString(e) ?: "Erreur serveur (${e.response.status.value})", e)
        }
        // idProduit is filled from the DTO's idProduit; produitsFournisseur passes neither
        // supplier field.
        return liste.map {
            // Nom du fournisseur : espaces multiples réduits à un seul
            ProduitFournisseur(it.ref.trim(), it.designation.replace("\r\n", "\n").replace('\r', '\n').trim(), it.prixAchat, it.famille.trim(), it.sousFamille.trim(), fournisseur = Regex("\\s+").replace(it.fournisseur.trim(), " "), idProduit = it.idProduit)
        }
    }

    /**
     * Accès à l'API CCPU : fiche produit et contacts fournisseurs.
     */
    /**
     * Active contacts only, labelled with their civility and wrapped in lireListe, whereas
     * contactsFournisseur returns every contact as ContactMail values.
     */
    suspend fun listeContactsFournisseur(idFournisseur: Long): List<ElementReference> = lireListe {
        listeContactsFournisseurBody(idFournisseur)
    }

    /* ---------------------- Fiche produit ---------------------- */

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
                client.get("$BASE_URL/fiche_produit/$idProduit").body<FicheProduitDto>()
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
            id = idProduit,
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
            historique = d.historique.filterNot { it.quantite == 0.0 && it.prixUht == 0.0 }
                .map { AchatProduit(it.idCommande, isoToFr(it.dateCommande), it.quantite, it.prixUht) }
                .sortedWith(compareByDescending<AchatProduit> { it.idCommande }.thenByDescending { it.date })
        )
    }

    /* ------------------- Contact mail fournisseur ------------------- */

    suspend fun contactsFournisseur(idFournisseur: Long): List<ContactMail> = try {
        // The body is decoded directly as a JSON array of ContactListeDto, each then mapped
        // through toContact.
        val dtos: List<ContactListeDto> = tracked { emailsContactsFournisseurBody(idFournisseur) }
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

    /*
     * Wraps server calls for supplier contacts, validators and accounting imputations. Each read runs
     * its body call inside tracked and reshapes the returned list, while a write goes through
     * posterEnregistrement, which posts a JSON payload and checks the reply with verifierReponse. A
     * ResponseException is rethrown as an IllegalStateException carrying faultString's text, or the
     * HTTP status if that is null. Imputations are kept after the first load, and an empty list is
     * kept too.
     */
    /**
     * Since this is an object, the imputation cache is shared by every caller for the life of the
     * process, and nothing here clears it.
     */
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
    ): JsonObject? {
        val body = try {
            tracked(save = true) { posterEnregistrementBody(endpoint, payload) }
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

    /*
     * Wraps the CCPU API calls behind one object that turns HTTP error responses into
     * IllegalStateException, carrying the server's fault message or the status code. Assignment labels
     * are fetched once, normalised and cached. Supplier orders are fetched, and each received status
     * label is mapped to a known workflow status, first by exact match and then by keyword. A workflow
     * journal merges server-side steps with local steps and sorts them by a date key. Local stock
     * items are linked to API records by parsing their string id.
     */
    /**
     * Client de l'API CCPU : affectations, commandes fournisseurs et rattachement des items
     * de stock locaux à leur équivalent côté API.
     */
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
    internal fun JsonElement?.vrai(): Boolean =
        (this as? JsonPrimitive)?.contentOrNull?.trim()?.lowercase() in setOf("true", "1", "vrai", "oui")

    /** Même lecture, sous forme d'appel simple (FetchFournisseursListe.kt). */
    @JvmName("vraiValeur")
    internal fun vrai(e: JsonElement?): Boolean = e.vrai()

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
            tracked { fetchCommandesDuFournisseur(idFournisseur) }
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

    /*
     * Builds JSON payloads for a CCPU web service and converts values between the app's French-style
     * fields and the server's formats. One lenient Json configuration is shared by the payload code
     * and a lazily built Ktor client that throws on non-success status codes. saveTolePayload maps a
     * ToleItem and optional certificate PDFs to a flat JsonObject, using the date, number and rounding
     * helpers. The remaining helpers clean text and read ids, lengths, dates and flags out of server
     * JSON, returning null or an empty string instead of throwing.
     */
    // ── Enregistrer une tôle ───────────────────────────────────────────────────

    @OptIn(ExperimentalEncodingApi::class)
    private fun saveTolePayload(
        item: ToleItem,
        idCCPU: Long?,
        pdfs: Map<ToleCertif, ByteArray>,
    ): JsonObject = buildJsonObject {
        // A null idCCPU is written as JSON null.
        put("id_certif", idCCPU)
        put("repere", item.repere)
        put("num_coule", item.noCoulee)
        put("num_ordre", item.noOrdre)
        put("epaisseur", item.epaisseur)
        put("dimension_plaque", item.dimension)
        put("nombre_plaque", item.nbrePlaques)
        // Spaces are removed first, so "12 345" becomes the number 12345, while "A-12" stays text.
        put("num_cde", numberOrText(item.noCommande.replace(" ", "")))
        // For example, "5/3/2024" becomes "20240305"; an unparsable date is sent as "".
        put("date_commande", frToWebDev(item.dateCommande))
        put("date_livraison", frToWebDev(item.dateLivraison))
        put("poids_plaque", item.poidsPlaqueKg)
        put("prix_ht_tonnes", item.prixHtTonnes)
        put("prix_vente_mini", item.prixVenteMinKg)
        put("poids_total_plaque", item.poidsTotalCdeKg)
        put("stock", item.isHorsStock)
        put("imputation", item.site.apiId)
        put("nuance", item.nuance.apiId)
        put("num_bl", item.noBl)
        // Weight in tonnes times the price per tonne, rounded to cents: 1234 kg at 333.33 gives
        // 411.32922, which becomes 411.33.
        put("valeur_du_lot", round(item.poidsTotalCdeKg / 1000.0 * item.prixHtTonnes * 100) / 100)
        // Only the first key of each certificate is written.
        TOLE_CERTIF_KEYS.forEach { (certif, keys) ->
            val key = keys.first()
            val pdf = pdfs[certif]
            // Certificat non coché : on vide le champ côté serveur.
            if (!item.hasCertif(certif)) {
                put(key, "")
                return@forEach
            }
            // If the certificate is checked but has no PDF, the key is left out of the payload.
            if (pdf != null) {
                put(key, Base64.encode(pdf))
            }
        }
    }

    // ── Utilitaires ────────────────────────────────────────────────────────────

    /** Nombre JSON si la valeur est un entier, sinon texte. */
    private fun numberOrText(value: String): JsonPrimitive =
        value.trim().toLongOrNull()?.let { JsonPrimitive(it) } ?: JsonPrimitive(value.trim())

    /** Identifiant renvoyé par le serveur : nombre brut ou objet portant id_certif / idCCPU. */
    private fun parseReturnedId(body: String): Long? = runCatching {
        // Any parse error, or an id field that is itself an object, ends in null through
        // runCatching; id_certif wins over idCCPU.
        val json = Json.parseToJsonElement(body)
        when (json) {
            is JsonPrimitive -> json.longOrNull
            is JsonObject -> (json["id_certif"] ?: json["idCCPU"])?.jsonPrimitive?.longOrNull
            else -> null
        }
    }.getOrNull()

    /**
     * Truncates decimals: "12.7" gives "12", while zero, negative or non-numeric values give null.
     */
    private fun longueurOrNull(value: JsonPrimitive?): String? =
        value?.contentOrNull?.trim()?.toDoubleOrNull()?.toInt()?.takeIf { it > 0 }?.toString()

    /** jj/mm/aaaa → aaaammjj ; chaîne vide si la date est invalide. */
    private fun frToWebDev(date: String): String {
        val parts = date.trim().split("/")
        // Only digit content is checked, so "05/03/24" gives "00240305".
        if (parts.size == 3 && !parts.any { p -> p.isEmpty() || !p.all { it.isDigit() } }) {
            return parts[2].padStart(4, '0') + parts[1].padStart(2, '0') + parts[0].padStart(2, '0')
        }
        return ""
    }

    /** aaaammjj → jj/mm/aaaa ; chaîne vide si la date est invalide ou nulle. */
    internal fun webDevToFr(date: String): String {
        val d = date.trim()
        if (d.length != 8) return ""
        // An all-zero year such as "00000000" is treated as no date.
        if (!d.all { it.isDigit() } || d.startsWith("0000")) return ""
        return "${d.substring(6, 8)}/${d.substring(4, 6)}/${d.substring(0, 4)}"
    }

    /** aaaa-mm-jj[...] → jj/mm/aaaa ; chaîne vide si l'année est nulle. */
    private fun isoToFr(date: String?): String {
        // take(10) drops any time part, so "2024-03-05T10:00" gives "05/03/2024".
        val parts = date?.trim()?.take(10)?.split("-") ?: return ""
        if (parts.size != 3) return ""
        if (parts[0].all { it == '0' }) return ""
        return "${parts[2]}/${parts[1]}/${parts[0]}"
    }

    /**
     * Non-primitive, null or blank values all give null.
     */
    private fun toCertifToleText(objet: JsonObject, key: String): String? =
        (objet[key] as? JsonPrimitive)?.contentOrNull?.trim()?.ifEmpty { null }

    /**
     * Accepts a decimal comma: "12,5" gives 12.5.
     */
    private fun toCertifToleNumber(objet: JsonObject, key: String): Double? =
        toCertifToleText(objet, key)?.replace(',', '.')?.toDoubleOrNull()

    /**
     * CRLF and lone CR both become LF before trimming.
     */
    private fun ouvrirCommandeFournisseurTexte(s: String): String =
        s.replace("\r\n", "\n").replace('\r', '\n').trim()

    /**
     * Empty parts are dropped, so a blank city gives just the postcode.
     */
    private fun ouvrirCommandeFournisseurLigneVille(cp: String, ville: String): String =
        listOf(cp.trim(), ville.trim()).filter { it.isNotEmpty() }.joinToString(" ")

    /**
     * Case-insensitive; a missing value is not a refusal.
     */
    private fun verifierReponseRefus(v: JsonPrimitive?): Boolean =
        v?.contentOrNull?.trim()?.lowercase() in setOf("false", "0", "faux")

    private fun ficheDemandePrixTexte(s: String): String =
        s.replace("\r\n", "\n").replace('\r', '\n').trim()

    /**
     * For example, 12.3456 gives 12.35.
     */
    private fun centimes(v: Double): Double = round(v * 100) / 100

    /** Première valeur non vide parmi les clés données. */
    private fun texte(objet: JsonObject, vararg cles: String): String? =
        cles.firstNotNullOfOrNull { (objet[it] as? JsonPrimitive)?.contentOrNull?.trim()?.ifEmpty { null } }

    /**
     * Collapses runs of spaces and tabs into one space but keeps newlines.
     */
    private fun listeGlobaleFournisseursPropre(s: String): String =
        Regex("[ \\t]+").replace(s.trim(), " ")

    private fun ficheProduitPropre(s: String): String =
        s.replace("\r\n", "\n").replace('\r', '\n').trim()

    /**
     * A blank timestamp yields no event; quoi is kept untrimmed.
     */
    private fun journalWorkflowEvt(quand: String, qui: String, quoi: String): EvenementCommande? =
        quand.trim().takeIf { it.isNotEmpty() }?.let { EvenementCommande(it, qui.trim(), quoi) }

    /*
     * Declares the JSON shapes for kotlinx.serialization, mapping snake_case keys onto Kotlin
     * properties.
     */
    /**
     * Defaults make every key optional, so a missing key decodes as 0, 0.0 or an empty string.
     */
    @Serializable
    private data class AchatProduitDto(
        @SerialName("id_commande") val idCommande: Long = 0,
        @SerialName("date_commande") val dateCommande: String = "",
        val quantite: Double = 0.0,
        @SerialName("prix_uht") val prixUht: Double = 0.0,
    )

    /**
     * Same rule applies here: an entry without id_affectation decodes with id 0.
     */
    @Serializable
    internal data class AffectationListeDto(
        @SerialName("id_affectation") val idAffectation: Long = 0,
        @SerialName("nom_affectation") val nomAffectation: String = "",
    )

    /*
     * Declares the kotlinx.serialization model of a delivery note, which substitutes zero or an
     * empty string for any missing key.
     */
    // ── Modèles de données ────────────────────────────────────────────────────

    /**
     * Every property has a default, so a JSON object lacking any key, even id_bl, still decodes
     * with 0 or an empty string in its place. The property approbateur is bound to the key exactly
     * as spelled in its SerialName.
     */
    @Serializable
    internal data class BonLivraisonDto(
        @SerialName("id_bl") val idBl: Long = 0,
        @SerialName("num_bl") val numBl: String = "",
        @SerialName("date_ajout") val dateAjout: String = "",
        val verificateur: String = "",
        @SerialName("apparobateur_bl") val approbateur: String = "",
        @SerialName("date_approbation") val dateApprobation: String = "",
        val etat: String = "",
        @SerialName("buff_pdf") val buffPdf: String = ""
    )

    /*
     * Turns one certificate record from the API into a CertifTigeEcrou, filling every missing or
     * unusable field from a base TigeEcrouItem. Fields whose JSON type may vary are held as
     * JsonPrimitive, so both numbers and strings decode. toCertif then trims text, matches ids against
     * enum entries, converts dates and decodes the embedded PDF.
     */
    /* -------------------- Certificats (tiges et écrous) -------------------- */
    // Certificate record for rods or nuts; every field except the id is optional in the JSON.
    @Serializable
    internal data class CertifTigeEcrouDto(
        @SerialName("id_certif") val idCertif: Long,
        @SerialName("repere") val repere: String? = null,
        @SerialName("num_cde") val numCde: JsonPrimitive? = null,
        @SerialName("date_cde") val dateCde: String? = null,
        @SerialName("date_livraison") val dateLivraison: String? = null,
        @SerialName("diametre") val diametre: JsonPrimitive? = null,
        @SerialName("quantite") val quantite: JsonPrimitive? = null,
        @SerialName("prix_uht") val prixUht: JsonPrimitive? = null,
        @SerialName("nuance") val nuance: Int? = null,
        @SerialName("pdf_certif") val pdfCertif: String? = null, // certificat en base64
        @SerialName("tiges_ou_ecrous") val tigesOuEcrous: Int? = null, // 1 = écrous, 2 = tiges, 3 = tiges + écrous
        @SerialName("imputation") val imputation: Int? = null,
        @SerialName("num_bl") val numBl: JsonPrimitive? = null,
        @SerialName("num_coule") val numCoule: JsonPrimitive? = null,
        @SerialName("longueur") val longueur: JsonPrimitive? = null, // renvoyée par l'API
    ) {
        /** Convertit en [CertifTigeEcrou], en complétant les valeurs absentes à partir de [base]. */
        fun toCertif(base: TigeEcrouItem): CertifTigeEcrou {
            // Blank or whitespace-only text counts as missing, so a repere of " " falls back to
            // base.repere.
            val rep = repere?.trim()?.takeIf { it.isNotEmpty() } ?: base.repere
            val cmd = numCde?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() } ?: base.noCommande
            // An empty result from isoToFr triggers the fallback to the base date.
            val dateCmd = isoToFr(dateCde).ifEmpty { base.dateCommande }
            val dateLiv = isoToFr(dateLivraison).ifEmpty { base.dateLivraison }
            // A null imputation, or an id that matches no apiId, keeps base.site.
            val site = SiteImputation.entries.firstOrNull { it.apiId == imputation } ?: base.site
            val nuanceCode = NuanceTigeEcrou.entries.firstOrNull { nuance in it.apiIds } ?: base.nuanceCode
            val diam = diametre?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() } ?: base.diametre
            // doubleOrNull accepts both 12 and "12". toInt then truncates, so 12.7 becomes 12.
            val qte = quantite?.doubleOrNull?.toInt() ?: base.quantite
            // numBl and numCoule have no base fallback: when they are missing, the copy gets an
            // empty string in place of the base value.
            val bl = numBl?.contentOrNull?.trim().orEmpty()
            val coule = numCoule?.contentOrNull?.trim().orEmpty()
            val prixUnit = prixUht?.doubleOrNull ?: base.prixHtUnite
            // An unknown or null code keeps base.type.
            val type = when (tigesOuEcrous) {
                1 -> "ECROUS"
                2 -> "TIGES"
                3 -> "TIGES_ECROUS"
                else -> base.type
            }
            // Longueur : priorité à celle renvoyée par l'API ; à défaut, déduite du repère.
            val long = longueurOrNull(longueur) ?: RepereGenerator.longueurOf(rep)
            // certifFileName reads the raw repere, not rep. With no repere from the API and idCertif 42,
            // it is Certificat_42.pdf even if base has a repere.
            val item = base.copy(
                repere = rep, noCommande = cmd, dateCommande = dateCmd, dateLivraison = dateLiv,
                site = site, nuanceCode = nuanceCode, diametre = diam, quantite = qte,
                noExpeditionBl = bl, noCoulee = coule, prixHtUnite = prixUnit, type = type,
                longueur = long, certifFileName = "Certificat_${repere?.trim()?.takeIf { it.isNotEmpty() } ?: idCertif}.pdf",
            )
            // Whitespace such as line breaks is removed before decoding. Invalid base64 gives a
            // null pdf instead of throwing.
            val pdf = pdfCertif?.filterNot { it.isWhitespace() }?.takeIf { it.isNotEmpty() }
                ?.let { runCatching { Base64.decode(it) }.getOrNull() }
            return CertifTigeEcrou(item, pdf)
        }
    }

    /*
     * Decodes purchase-order payloads from the CCPU API into the app's CommandeFournisseur model. The
     * private DTO binds each field to its payload key through SerialName, and defaults fill any
     * missing key, so a sparse payload still decodes. toCommande then builds the model object.
     */
    /**
     * Accès à l'API CCPU.
     */
    // ── DTO : champs collés aux noms du payload (camelCase + cas mixte) ──

    @Serializable
    internal data class CommandeFournisseurDto(
        val idcommande: Long = 0,
        @SerialName("sFournisseur") val fournisseur: String = "",
        @SerialName("date_commande") val dateCommande: String = "",
        @SerialName("total_ht") val totalHt: Double = 0.0,
        val redacteur: String = "",
        @SerialName("statut_commandes") val statut: String = "",
    ) {
        /**
         * The caller passes in the status, and the decoded statut string is not used. An
         * idcommande of 42 gives id "cmd-api-42" and numero 42. toInt keeps only the low 32 bits
         * of larger ids. Supplier and writer names are trimmed, and the date goes through isoToFr.
         */
        fun toCommande(statut: StatutCommandeFournisseur) =
            CommandeFournisseur(
                id = "cmd-api-$idcommande", numero = idcommande.toInt(),
                fournisseur = fournisseur.trim(), date = isoToFr(dateCommande),
                redacteur = redacteur.trim(), statut = statut, totalHtServeur = totalHt,
            )
    }

    /*
     * Declares a private serializable record that maps a JSON reply's success flag, error message and
     * client credentials to Kotlin properties, each defaulting to false or empty when absent.
     */
    /**
     * The record is private, so only code inside this object can decode into it.
     */
    // Gmail client configuration: desktop client id and secret, and web client id.
    @Serializable
    private data class ConfigGmailDto(
        @SerialName("Succes") val succes: Boolean = false,
        @SerialName("MessageErreur") val messageErreur: String = "",
        @SerialName("client_id_bureau") val clientIdBureau: String = "",
        @SerialName("client_secret_bureau") val clientSecretBureau: String = "",
        @SerialName("client_id_web") val clientIdWeb: String = ""
    )

    /*
     * Declares a singleton whose only member is a private serializable contact record, mapping
     * capitalized JSON keys onto Kotlin properties.
     */
    /**
     * Client minimal pour l'API CCPU partagée.
     */
    /**
     * Every field has a default, so JSON missing a key still decodes, giving zero or empty text
     * instead of failing.
     */
    @Serializable
    private data class ContactDto(
        @SerialName("IDcontact") val idContact: Long = 0,
        @SerialName("NomComplet") val nomComplet: String = "",
        @SerialName("Email") val email: String = "",
        @SerialName("Telephone") val telephone: String = ""
    )

    /*
     * Holds the serializable row types used to decode list responses of contacts and price requests
     * from JSON. Every field has a default, so a missing key decodes to zero, an empty string or null.
     * Contact rows become ContactMail objects through toContact.
     */
    /**
     * The actif field is kept as a raw JsonElement so the one field can accept any JSON value.
     */
    @Serializable
    internal data class ContactListeDto(
        val idcontact: Long = 0,
        val civilite: String = "",
        @SerialName("prenom_nom") val prenomNom: String = "",
        val email: String = "",
        val telephone: String = "",
        val actif: JsonElement? = null,
    ) {
        // A missing or null "actif" counts as active.
        fun estActif(): Boolean = actif == null || actif is JsonNull || actif.vrai()

        /**
         * The name is trimmed and inner runs of whitespace collapse to one space, so " Jean
         * DUPONT " becomes "Jean DUPONT".
         */
        fun toContact(): ContactMail = ContactMail(
            prenomNom.trim().replace(Regex("\\s+"), " "),
            email.trim(),
            idcontact,
            telephone.trim(),
            civilite.trim(),
            estActif(),
        )
    }

    /*
     * Declares the JSON request and response shapes for supplier price requests and supplier orders,
     * all nested in one object with a shared Json instance. Private classes are the bodies for listing
     * requests, creating a request and generating a PDF, while internal classes describe a list row
     * and an order sheet. Every response field has a default, so missing keys decode to zero, empty
     * text, empty lists or null instead of failing.
     */
    /**
     * DTOs et client des commandes et demandes de prix fournisseur.
     */
    /**
     * Une ligne de la liste des demandes de prix fournisseur. Only idCommande is nullable, so a
     * missing key leaves it null rather than 0.
     */
    @Serializable
    internal data class DemandePrixListeDto(
        @SerialName("iddemande") val idDemande: Long = 0,
        @SerialName("date_demande") val dateDemande: String = "",
        @SerialName("objet") val objet: String = "",
        @SerialName("affaire") val affaire: String = "",
        @SerialName("redacteur") val redacteur: String = "",
        @SerialName("statut") val statut: String = "",
        @SerialName("nb_fournisseurs") val nbFournisseurs: Int = 0,
        @SerialName("nb_envois") val nbEnvois: Int = 0,
        /** N° de la commande fournisseur issue de cette demande (null si aucune). */
        @SerialName("idcommande") val idCommande: Long? = null
    )

    /** Fiche d'une commande fournisseur. */
    @Serializable
    private data class FicheCommandeFournisseurDto(
        @SerialName("Succes") val succes: Boolean = false,
        @SerialName("MessageErreur") val messageErreur: String = "",
        @SerialName("DateCommande") val dateCommande: String = "",
        @SerialName("DateLivraisonPrevue") val dateLivraisonPrevue: String = "",
        @SerialName("TotalHT") val totalHt: Double = 0.0,
        @SerialName("Observations") val observations: String = "",
        @SerialName("RefFournisseur") val refFournisseur: String = "",
        @SerialName("IDAffectation") val idAffectation: Long = 0,
        @SerialName("LibelleAffectation") val libelleAffectation: String = "",
        @SerialName("NumAffaireArtemis") val numAffaire: String = "",
        val devise: Long = 0,
        @SerialName("sFournisseur") val fournisseur: FournisseurDto = FournisseurDto(),
        @SerialName("Livraison") val livraison: LivraisonDto = LivraisonDto(),
        @SerialName("Workflow") val workflow: WorkflowDto = WorkflowDto(),
        @SerialName("tabLignes") val lignes: List<LigneFicheDto> = emptyList()
    )

    /*
     * Declares private kotlinx.serialization classes inside CcpuApi that map two JSON payloads, a
     * supplier order form and a price request form, onto typed Kotlin fields, with a default for every
     * field so a missing key decodes instead of failing.
     */
    /**
     * Keys here are lowercase snake_case, unlike the order DTO. idImputation and idCommande are
     * nullable and default to null, so an absent key and a JSON null both give null, whereas
     * idDemande falls back to 0.
     */
    @Serializable
    private data class FicheDemandePrixDto(
        @SerialName("iddemande") val idDemande: Long = 0,
        @SerialName("date_demande") val dateDemande: String = "",
        val objet: String = "",
        val affaire: String = "",
        @SerialName("idimputation") val idImputation: Long? = null,
        @SerialName("date_reponse_souhaitee") val dateReponseSouhaitee: String = "",
        val observations: String = "",
        val redacteur: String = "",
        val statut: String = "",
        @SerialName("idcommande") val idCommande: Long? = null,
        val lignes: List<LigneDemandePrixDto> = emptyList(),
        val fournisseurs: List<FournisseurConsulteDto> = emptyList(),
    )

    /*
     * Declares the serialized shape of a product record, with its purchase price, weight, codes,
     * supplier, family, photo and order history, whose properties are mapped to snake_case serial
     * names.
     */
    /**
     * Every property has a default, so kotlinx.serialization fills an absent key with an empty
     * string, zero, false or an empty list instead of failing. Because the class is private, only
     * code inside CcpuApi can build or decode it.
     */
    @Serializable
    private data class FicheProduitDto(
        val reference: String = "",
        val libelle: String = "",
        val description: String = "",
        @SerialName("prix_achat_ht") val prixAchatHt: Double = 0.0,
        @SerialName("poids_kg") val poidsKg: Double = 0.0,
        val gencode: String = "",
        @SerialName("code_barre") val codeBarre: String = "",
        @SerialName("plus_au_catalogue") val plusAuCatalogue: Boolean = false,
        @SerialName("saisi_par") val saisiPar: String = "",
        @SerialName("saisi_le") val saisiLe: String = "",
        @SerialName("id_fournisseur") val idFournisseur: Long = 0,
        @SerialName("nom_fournisseur") val nomFournisseur: String = "",
        @SerialName("libelle_famille") val famille: String = "",
        @SerialName("libelle_sous_famille") val sousFamille: String = "",
        @SerialName("photo_base64") val photoBase64: String = "",
        @SerialName("historique_commandes") val historique: List<AchatProduitDto> = emptyList()
    )

    /*
     * Defines a private serializable record of one supplier, an optional contact and a send date,
     * keyed by snake_case field names.
     */
    /**
     * Every property has a default, so decoding still succeeds when a key is absent; idcontact
     * alone may decode to null.
     */
    @Serializable
    private data class FournisseurConsulteDto(
        @SerialName("idfournisseur") val idFournisseur: Long = 0,
        @SerialName("nom_fournisseur") val nom: String = "",
        @SerialName("idcontact") val idContact: Long? = null,
        @SerialName("email_contact") val emailContact: String = "",
        @SerialName("date_envoi") val dateEnvoi: String = "",
    )

    /*
     * Defines two kotlinx.serialization shapes for supplier records, one read from PascalCase JSON
     * keys with a nested contact, the other from snake_case keys with status fields.
     */
    /**
     * Every property has a default, so a key missing from the JSON decodes to 0, an empty string
     * or a default contact.
     */
    @Serializable
    private data class FournisseurDto(
        @SerialName("IDfournisseur") val idFournisseur: Long = 0,
        @SerialName("Nom") val nom: String = "",
        @SerialName("Adresse") val adresse: String = "",
        @SerialName("CodePostal") val codePostal: String = "",
        @SerialName("Ville") val ville: String = "",
        @SerialName("Pays") val pays: String = "",
        @SerialName("sContact") val contact: ContactDto = ContactDto(),
    )

    /**
     * The two status fields stay raw JsonElement, accepting any JSON type, and are null when
     * absent.
     */
    @Serializable
    internal data class FournisseurGlobalDto(
        @SerialName("idfournisseur") val idFournisseur: Long = 0,
        @SerialName("nom_fournisseur") val nom: String = "",
        val adresse: String = "",
        @SerialName("code_postal") val codePostal: String = "",
        val ville: String = "",
        val pays: String = "",
        val suspendu: JsonElement? = null,
        @SerialName("sous_surveillance") val sousSurveillance: JsonElement? = null,
        val observation: String = "",
    )

    /*
     * Declares kotlinx.serialization row shapes for supplier and imputation lists, defaulting absent
     * JSON keys to zero or empty.
     */
    /**
     * suspendu and sous_surveillance stay raw JsonElement, so any JSON type decodes for them.
     */
    // region ---- DTO uniquement (suite) ----------------------------------------

    @Serializable internal data class FournisseurListeDto(
        val idFournisseur: Long = 0L,
        @SerialName("nom_fournisseur") val nom: String = "",
        val suspendu: JsonElement? = null,
        @SerialName("sous_surveillance") val sousSurveillance: JsonElement? = null,
    )

    /**
     * idimputation has no SerialName, so its JSON key must match the property name exactly.
     */
    @Serializable internal data class ImputationListeDto(
        val idimputation: Long = 0L,
        @SerialName("nom_site") val nomSite: String = "",
    )

    /*
     * Describes one order line as read from serialized data; with kotlinx.serialization, a missing key
     * decodes to an empty string or zero, and three snake_case keys map to camelCase properties.
     */
    // One order line: reference, designation, unit price excl. tax, quantity,
    // delivery note number, order date and delivery date.
    @Serializable
    internal data class LigneCommandeDto(
        val ref      : String = "",
        val designation: String = "",
        val prixuht  : Double = 0.0,
        val qte      : Double = 0.0,
        @SerialName("num_bl") val numBl: String = "",
        @SerialName("date_commande")   val dateCommande: String = "",
        @SerialName("date_livraison")  val dateLivraison: String = ""
    )

    /*
     * Holds a kotlinx-serializable model for one line of a price request; every field has a default,
     * so keys missing from the input decode to zero or empty values.
     */
    /**
     * The line model is private, so only code inside this object can build or decode it, and its id is
     * serialized under the key idligne.
     */
    // =========================================================================
    // Modèles de données (DTO = "Data Transfer Object")
    // =========================================================================

    /** Une ligne d'une demande de prix. */
    @Serializable
    private data class LigneDemandePrixDto(
        // L'annotation @SerialName indique le nom exact du champ sérialisé.
        @SerialName("idligne") val idLigne: Long = 0L,
        val ref: String = "",
        val designation: String = "",
        val quantite: Double = 0.0,
    )

    /*
     * Declares a private serializable DTO for a fiche line, whose JSON key ref_commande is read into
     * ref.
     */
    /**
     * Every field has a default, so decoding still succeeds when any key is absent.
     */
    @Serializable private data class LigneFicheDto(
        val idLigne: Long = 0, @SerialName("ref_commande") val ref: String = "",
        val designation: String = "", val quantite: Double = 0.0, val remise: Double = 0.0,
        val prixUht: Double = 0.0,
    )

    /*
     * Declares a private kotlinx.serialization DTO sorting supplier orders into four status lists;
     * each list defaults to empty, so a payload lacking one still decodes.
     */
    /*
     * Supplier orders grouped by their status: in drafting, to verify,
     * to approve and in progress.
     */
    @Serializable
    internal data class ListeCommandesFournisseursDto(
        val tabRedaction: List<CommandeFournisseurDto> = emptyList(),
        val tabAVerifier: List<CommandeFournisseurDto> = emptyList(),
        val tabAApprouver: List<CommandeFournisseurDto> = emptyList(),
        val tabEnCours: List<CommandeFournisseurDto> = emptyList()
    )

    /*
     * Maps one JSON delivery record, keyed by IDsiteSociete, into Kotlin properties for a company name
     * and address.
     */
    /**
     * Missing keys decode to 0L or an empty string instead of failing, and only code inside
     * CcpuApi can use this class.
     */
    @Serializable
    private data class LivraisonDto(
        @SerialName("IDsiteSociete") val idSiteSociete: Long = 0L,
        @SerialName("NomSociete") val nomSociete: String = "",
        @SerialName("Adresse") val adresse: String = "",
        @SerialName("CodePostal") val codePostal: String = "",
        @SerialName("Ville") val ville: String = ""
    )

    /*
     * Declares a serializable order-attachment record that maps snake_case JSON keys onto properties,
     * with defaults so that absent keys decode to null or empty strings.
     */
    /**
     * Private, so only code inside CcpuApi can use it; extension has no SerialName, so its JSON
     * key stays "extension".
     */
    @Serializable
    internal data class PieceJointeCommandeDto(
        /* Identifiant de la pièce.*/
        @SerialName("idpiece")
        val idPiece: Long? = null,
        /* Nom de la pièce.*/
        @SerialName("nom_piece")
        val nom: String = "",
        /* Type de la pièce. */
        @SerialName("type_piece")
        val type: String = "",
        /* Contenu de la pièce.*/
        @SerialName("piece_jointe")
        val contenu: String = "",
        /* Extension de la pièce.*/
        val extension: String = "",
    )

    /*
     * Describes two JSON object shapes for kotlinx.serialization, where @SerialName links each JSON
     * key to its property name. In the second class, only pdfCertif has a default, so every other key
     * must be present when decoding, while num_cde and diametre are held as JsonPrimitive so they can
     * carry either a number or a string; its companion builds it from a TigeEcrouItem.
     */
    /**
     * Every property has a default, so a missing key decodes to 0, 0.0 or an empty string instead
     * of failing.
     */
    @Serializable
    internal data class ProduitFournisseurDto(
        val idProduit: Long = 0,
        @SerialName("sFournisseur") val fournisseur: String = "",
        @SerialName("ref_produit") val ref: String = "",
        val designation: String = "",
        val prixAchat: Double = 0.0,
        @SerialName("sfamille") val famille: String = "",
        @SerialName("sSous_famille") val sousFamille: String = ""
    )

    // ── Certificats Tiges & Ecrous ────────────────────────────────────────────

    @Serializable
    private data class SaveCertifTigeEcrouDto(
        @SerialName("id_certif") val idCertif: Long?,
        val repere: String,
        @SerialName("num_cde") val numCde: JsonPrimitive,
        @SerialName("date_cde") val dateCde: String,
        @SerialName("date_livraison") val dateLivraison: String,
        val diametre: JsonPrimitive,
        val quantite: Int,
        @SerialName("prix_uht") val prixUht: Double,
        val nuance: Int,
        @SerialName("nuance_txt") val nuanceTxt: String,
        @SerialName("tiges_ou_ecrous") val tigesOuEcrous: Int,
        val imputation: Int,
        @SerialName("num_bl") val numBl: String,
        @SerialName("num_coule") val numCoule: String,
        @SerialName("valeur_du_lot") val valeurDuLot: Double,
        val longueur: Int,
        @SerialName("pdf_certif") val pdfCertif: String? = null
    ) {
        companion object {
            /**
             * tigesOuEcrous maps "TIGES" to 2, "TIGES_ECROUS" to 3 and any other string to 1.
             * nuanceCode.apiIds must be non-empty, since first() throws otherwise. Rounding
             * valeurDuLot to cents removes float noise: 3 × 0.1 gives 0.30000000000000004, ×100
             * rounds to 30, /100 gives 0.3. A non-numeric longueur becomes 0, and a null pdf stays
             * null.
             */
            @OptIn(ExperimentalEncodingApi::class)
            fun from(item: TigeEcrouItem, idCCPU: Long?, pdf: ByteArray?) = SaveCertifTigeEcrouDto(
                idCertif = idCCPU,
                repere = item.repere,
                numCde = numberOrText(item.noCommande),
                // Dates FR converties au format WebDev.
                dateCde = frToWebDev(item.dateCommande),
                dateLivraison = frToWebDev(item.dateLivraison),
                diametre = numberOrText(item.diametre),
                quantite = item.quantite,
                prixUht = item.prixHtUnite,
                nuance = item.nuanceCode.apiIds.first().toInt(),
                nuanceTxt = item.nuance,
                tigesOuEcrous = when (item.type) { "TIGES" -> 2; "TIGES_ECROUS" -> 3; else -> 1 },
                imputation = item.site.apiId,
                numBl = item.noExpeditionBl,
                numCoule = item.noCoulee,
                valeurDuLot = round(item.quantite * item.prixHtUnite * 100) / 100,
                longueur = if (item.type == "TIGES_ECROUS") item.longueur.toIntOrNull() ?: 0 else 0,
                pdfCertif = pdf?.let { Base64.Default.encode(it) },
            )
        }
    }

    /*
     * Maps CCPU stud-and-nut certification records between the app's TigeEcrouItem and the API's JSON
     * shapes. For writing, the private save DTO is built from an item through its companion factory,
     * adding an optional id and PDF bytes, numeric codes and a computed amount. For reading, the API
     * DTO is decoded with lenient defaults and turned back into an item by toItem, using the nuance
     * code and site the caller supplies. Both directions share the type strings TIGES, TIGES_ECROUS
     * and ECROUS.
     */
    /**
     * Certifications de tiges & écrous (tiges écrous) CCPU.
     */
    /**
     * Ligne de certification tige/écrou telle que lue depuis l'API CCPU.
     */
    @Serializable
    internal data class TigeEcrouDto(
        val idCCPU: Long,
        val repere: String = "",
        val type: String = "",
        @SerialName("num_cde") val numCde: String? = null,
        @SerialName("date_commande") val dateCommande: String? = null,
        @SerialName("livre_le") val livreLe: String? = null,
        @SerialName("nUance") val nuance: String? = null,
        val diametre: JsonPrimitive? = null,
        @SerialName("diametre_txt") val diametreTxt: String? = null,
        val quantite: JsonPrimitive? = null,
        val longueur: JsonPrimitive? = null,
    ) {
        fun toItem(nuanceCode: NuanceTigeEcrou, site: SiteImputation): TigeEcrouItem {
            // The "ccpu-" prefix keeps server ids apart from other item ids, e.g. idCCPU 42 gives
            // "ccpu-42".
            val id = "ccpu-$idCCPU"
            val repereValue = repere.trim()
            val numCdeValue = (numCde ?: "").trim()
            val dateCommandeFr = isoToFr(dateCommande)
            val livreLeFr = isoToFr(livreLe)
            // Nuance vide ou identique au type : libellé du code nuance.
            val nuanceLabel = nuance?.trim()
                ?.takeIf { it.isNotEmpty() && !it.equals(type.trim(), ignoreCase = true) }
                ?: nuanceCode.label
            // Diamètre brut, sinon texte sans son préfixe « M ».
            val diametreValue = diametre?.contentOrNull?.trim()
                ?: (diametreTxt ?: "").removePrefix("M").trim()
            // Decimals are truncated ("12.7" gives 12); null or non-numeric text gives 0.
            val quantiteValue = quantite?.contentOrNull?.toDoubleOrNull()?.toInt() ?: 0
            // Repère « T+E… » ou type composé « …+… » : tiges et écrous.
            val typeValue = when {
                // This check must come before the "T" test, or a type "T+E" would be classed as
                // TIGES. A repere such as "t+e..." forces TIGES_ECROUS whatever the type.
                repere.trim().startsWith("T+E", ignoreCase = true) || type.contains('+') -> "TIGES_ECROUS"
                // "Tige" gives TIGES; an empty type or "Ecrou" falls through to ECROUS.
                type.trim().startsWith("T", ignoreCase = true) -> "TIGES"
                else -> "ECROUS"
            }
            // When the API length is absent or unusable, it is derived from the untrimmed repere
            // instead.
            val longueurValue = longueurOrNull(longueur) ?: RepereGenerator.longueurOf(repere)
            // Arguments are positional, so their order must match TigeEcrouItem's constructor; the
            // two empty strings and 0.0 fill values this DTO never reads from the API.
            return TigeEcrouItem(
                id,
                repereValue,
                numCdeValue,
                dateCommandeFr,
                livreLeFr,
                site,
                nuanceLabel,
                nuanceCode,
                diametreValue,
                quantiteValue,
                "",
                "",
                0.0,
                typeValue,
                longueurValue,
            )
        }
    }

    /*
     * Describes the JSON shape of CCPU sheet records and turns them into ToleItem models. Fields
     * whose JSON type can vary are kept as JsonPrimitive and parsed later. Missing optional keys fall
     * back to their defaults instead of failing decoding.
     */
    /**
     * idCCPU has no default, so a record without it fails decoding. The JSON key "epasseur" is
     * read into epaisseur as spelled.
     */
    @Serializable
    internal data class ToleDto(
        val idCCPU: Long,
        val repere: String = "",
        @SerialName("nUance") val nuance: String? = null,
        @SerialName("commande_num") val commandeNum: JsonPrimitive? = null,
        @SerialName("date_commande") val dateCommande: String? = null,
        @SerialName("date_livraison") val dateLivraison: String? = null,
        @SerialName("num_ordre") val numOrdre: String? = null,
        @SerialName("num_coule") val numCoule: String? = null,
        @SerialName("epasseur") val epaisseur: JsonPrimitive? = null,
        val stock: Boolean = false,
    ) {
        /**
         * The id becomes "ccpu-" plus idCCPU. The thickness is parsed as a Double and then
         * truncated, so "12.7" gives 12, and null or non-numeric text gives 0. A blank nuance
         * falls back to the category label. The unnamed values fill ToleItem's parameters by
         * position, so reordering its constructor would shift them.
         */
        fun toItem(nuanceCode: ToleCategory, site: SiteImputation) = ToleItem(
            id = "ccpu-$idCCPU",
            repere = repere.trim(),
            // un numéro de commande « 0 » est traité comme vide
            noCommande = commandeNum?.contentOrNull?.trim()?.let { if (it == "0") "" else it }.orEmpty(),
            dateCommande = isoToFr(dateCommande),
            dateLivraison = isoToFr(dateLivraison),
            noCoulee = (numCoule ?: "").trim(),
            noOrdre = (numOrdre ?: "").trim(),
            site = site,
            nuance = nuanceCode,
            nuanceLabel = nuance?.trim()?.takeIf { it.isNotEmpty() } ?: nuanceCode.label,
            epaisseur = epaisseur?.contentOrNull?.toDoubleOrNull()?.toInt() ?: 0,
            0,
            "",
            0.0,
            0.0,
            "",
            0.0,
            0.0,
            isHorsStock = stock,
            false,
            false,
            false,
        )
    }

    /*
     * Holds kotlinx.serialization classes for attachment types, validators and a drafting,
     * verification and approval workflow record. Every property has a default, so JSON keys that are
     * absent decode to empty strings, zero or false; @SerialName maps the differently spelled keys.
     */
    /**
     * Serializable DTOs for attachment types, validators and workflow data.
     */
    /**
     * The id is read from the JSON key idtype, while libelle uses its own property name as the
     * key.
     */
    @Serializable
    internal data class TypePieceJointeDto(
        @SerialName("idtype") val idType: Long = 0L,
        val libelle: String = "",
    )

    /**
     * The two role flags are independent booleans, so one validator may be both verifier and
     * approver.
     */
    @Serializable
    internal data class ValideurDto(
        @SerialName("sPrenom_nom")  val nom: String = "",
        @SerialName("sEmail")       val email: String = "",
        @SerialName("bVerificateur") val verificateur: Boolean = false,
        @SerialName("bApprobateur") val approbateur: Boolean = false,
    )

    // ── Workflow rédacteur / vérificateur / approbateur ──────────────────────

    @Serializable
    private data class WorkflowDto(
        @SerialName("Redacteur")             val redacteur: String = "",
        @SerialName("DateHeureRedaction")    val dateHeureRedaction: String = "",
        @SerialName("Verificateur")          val verificateur: String = "",
        @SerialName("DateHeureVerification") val dateHeureVerification: String = "",
        @SerialName("Approbateur")           val approbateur: String = "",
        @SerialName("DateHeureApprobation")  val dateHeureApprobation: String = "",
        @SerialName("ExpediteurMail")        val expediteurMail: String = "",
        @SerialName("DateHeureEnvoiMail")    val dateHeureEnvoiMail: String = "",
        val adresseMailRedacteur: String = "",
    )

    // ── Corps des appels dont le code ne nommait pas l'adresse ─────────────────────
    // Les fonctions ci-dessus les appellent sous ces noms ; chaque adresse suit le style de ses
    // voisines, et le remplaçant de l'API dans stubs/ répond aux mêmes.

    private suspend fun listeUtilisateursBody(payload: String): String =
        posterEnregistrementBody("liste_utilisateurs_atelier", payload)

    private suspend fun sendBonLivraison(corps: String): String =
        posterEnregistrementBody("ajout_bon_livraison_commande", corps)

    private suspend fun annulerCommandeFournisseurBody(idCommande: Int): String =
        posterEnregistrementBody("annulation_commande_fournisseur", buildJsonObject { put("idcommande", idCommande) }.toString())

    private suspend fun envoiCommandeFournisseurBody(idCommande: Int): String =
        posterEnregistrementBody("envoi_commande_fournisseur", buildJsonObject { put("idcommande", idCommande) }.toString())

    private suspend fun fetchFicheDemandePrix(idDemande: Long): FicheDemandePrixDto =
        client.get("$BASE_URL/fiche_demande_prix/$idDemande").body()

    private suspend fun annulerDemandePrixBody(idDemande: Long): String =
        posterEnregistrementBody("annulation_demande_prix", buildJsonObject { put("iddemande", idDemande) }.toString())

    private suspend fun identifiantsGmailReponse(payload: String): ConfigGmailDto =
        client.post("$BASE_URL/config_gmail") { contentType(ContentType.Application.Json); setBody(payload) }.body()

    private suspend fun listeValideursBody(): List<ValideurDto> = client.get("$BASE_URL/liste_valideurs").body()

    private suspend fun emailsContactsFournisseurBody(idFournisseur: Long): List<ContactListeDto> =
        client.get("$BASE_URL/liste_contact_fournisseurs/$idFournisseur").body()
}
