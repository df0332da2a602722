/*
 * Builds JSON payloads for a CCPU web service and converts values between the app's French-style
 * fields and the server's formats. One lenient Json configuration is shared by the payload code
 * and a lazily built Ktor client that throws on non-success status codes. saveTolePayload maps a
 * ToleItem and optional certificate PDFs to a flat JsonObject, using the date, number and rounding
 * helpers. The remaining helpers clean text and read ids, lengths, dates and flags out of server
 * JSON, returning null or an empty string instead of throwing.
 */
package com.quaneza.atelierpresto.data

import com.quaneza.atelierpresto.model.EvenementCommande
import com.quaneza.atelierpresto.model.ToleCertif
import com.quaneza.atelierpresto.model.ToleItem
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.math.round
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Client de l'API CCPU Web Dev.
 */
object CcpuApi {

    /**
     * Unknown keys are ignored and coerceInputValues turns nulls or unknown enum values into
     * property defaults, so server schema drift does not break decoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    /**
     * Created on first use; with expectSuccess, any non-2xx response throws instead of being
     * returned.
     */
    private val client by lazy {
        HttpClient {
            expectSuccess = true
            install(ContentNegotiation) { json(json) }
            install(HttpTimeout) { requestTimeoutMillis = 30_000L }
        }
    }

    /** Clés JSON des PDF de certificats, par type de certificat (la première est celle envoyée). */
    private val TOLE_CERTIF_KEYS: Map<ToleCertif, List<String>>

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
    private fun enregistrerCommandeFournisseurCentimes(v: Double): Double = round(v * 100) / 100

    /** Première valeur non vide parmi les clés données. */
    private fun lireCreationTexte(objet: JsonObject, vararg cles: String): String? =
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
}
