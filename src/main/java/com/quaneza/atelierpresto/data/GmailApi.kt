/*
 * Sends an order email through the Gmail API and obtains the OAuth tokens that authorize it.
 * envoyer turns an EnvoiCommande into a raw MIME message through construireMime, posts it with a
 * bearer token from GmailAuth, and retries once on 401. Any other failure becomes an exception
 * carrying Google's message. construireMime nests a multipart/alternative block (plain text plus
 * HTML) inside a multipart/mixed block that also carries the attachments, and enTeteEncode encodes
 * any non-ASCII header value. echangerCode and rafraichir both go through demanderJetons, which
 * posts a form to Google's token endpoint and maps the JSON reply to JetonsGoogle or to an
 * exception.
 */
package com.quaneza.atelierpresto.data

import com.quaneza.atelierpresto.GmailAuth
import com.quaneza.atelierpresto.mimeTypeDe
import com.quaneza.atelierpresto.model.EnvoiCommande
import com.quaneza.atelierpresto.model.PieceJointe
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Parameters
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.http.parameters
import kotlin.io.encoding.Base64
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Appel direct à l'API Gmail (HTTPS), sans serveur intermédiaire.
 *
 * On assemble soi-même le message au format MIME : deux corps (texte + HTML)
 * dans un bloc `multipart/alternative`, puis chaque pièce jointe à côté.
 */
object GmailApi {

    /** Délai large : deux minutes par requête. */
    private val client: HttpClient by lazy {
        // One client is built on first use and shared by every send and token request.
        HttpClient { install(HttpTimeout) { requestTimeoutMillis = 120_000 } }
    }

    /**
     * uploadType=media makes Gmail take the request body as the raw message itself, which is why
     * poster sends the MIME bytes unwrapped.
     */
    private val URL get() =
        reglage("gmail.send.url", "GMAIL_SEND_URL", "https://gmail.googleapis.com/upload/gmail/v1/users/me/messages/send") +
            "?uploadType=media"

    /**
     * [defaut] (l'adresse de Google), sauf si le réglage le remplace : propriété système [propriete],
     * sinon variable d'environnement [variable] ; un remplaçant sur cette machine, par exemple.
     */
    internal fun reglage(propriete: String, variable: String, defaut: String): String =
        (System.getProperty(propriete) ?: System.getenv(variable))?.trim()?.takeIf { it.isNotEmpty() } ?: defaut

    /**
     * Envoie la commande. Lance une exception lisible en cas d'échec.
     */
    suspend fun envoyer(envoi: EnvoiCommande, auth: GmailAuth) {
        // The message is built and encoded to UTF-8 bytes once, so the retry below posts exactly
        // the same bytes.
        val mime = construireMime(envoi).encodeToByteArray()

        var reponse = poster(mime, auth.jeton())
        // There is only one retry: if the second attempt also answers 401, it falls through to the
        // error handling below.
        if (reponse.status.value == 401) {
            // Jeton périmé : on en redemande un et on rejoue.
            reponse = poster(mime, auth.jeton(true))
        }

        if (reponse.status.isSuccess()) return

        val texte = reponse.bodyAsText()
        // Gmail error bodies look like {"error":{"message":...}}. A non-JSON body or a missing key
        // makes runCatching yield null, so the text becomes, for example, "erreur 403".
        val detail = runCatching {
            Json.parseToJsonElement(texte).jsonObject["error"]?.jsonObject
                ?.get("message")?.jsonPrimitive?.contentOrNull
        }.getOrNull() ?: "erreur ${reponse.status.value}"
        error("Gmail : $detail")
    }

    /** Poste le message brut (RFC 822) dans le corps de la requête. */
    private suspend fun poster(mime: ByteArray, jeton: String): HttpResponse =
        client.post(URL) {
            header("Authorization", "Bearer $jeton")
            // This matches uploadType=media in URL: the body is the message itself, not JSON.
            contentType(ContentType("message", "rfc822"))
            setBody(mime)
        }

    // --- Assemblage MIME --------------------------------------------------

    /**
     * Construit le message brut RFC 2822. Les fins de ligne sont en CRLF,
     * comme l'exige le protocole.
     */
    internal fun construireMime(envoi: EnvoiCommande): String {
        // Each boundary gets a fresh random suffix. toULong keeps the base-36 text free of a minus
        // sign, giving at most 13 characters.
        val melange = "mixte_" + Random.nextLong().toULong().toString(36)
        val alternatif = "alt_" + Random.nextLong().toULong().toString(36)
        val nl = "\r\n"

        val sb = StringBuilder()
        sb.append("MIME-Version: 1.0").append(nl)
        // Addresses are joined as given, with no encoding; only the subject and file names go
        // through enTeteEncode.
        sb.append("To: ").append(envoi.destinataires.joinToString(", ")).append(nl)
        if (envoi.copies.isNotEmpty()) {
            sb.append("Cc: ").append(envoi.copies.joinToString(", ")).append(nl)
        }
        sb.append("Subject: ").append(enTeteEncode(envoi.objet)).append(nl)
        sb.append("Content-Type: multipart/mixed; boundary=\"$melange\"").append(nl)
        // The blank line ends the top-level headers, and everything after it is the multipart
        // body.
        sb.append(nl)

        // Partie principale : les deux versions du message.
        sb.append("--$melange").append(nl)
        sb.append("Content-Type: multipart/alternative; boundary=\"$alternatif\"").append(nl)
        sb.append(nl)
        partieTexte(sb, alternatif, "text/plain", envoi.messageTexte)
        // La version HTML est enveloppée dans une page complète.
        partieTexte(sb, alternatif, "text/html", pageHtml(envoi.messageHtml))
        // The closing "--" marker ends the alternative block, so the attachments that follow sit
        // beside it inside the mixed block.
        sb.append("--$alternatif--").append(nl)

        // Puis les pièces jointes.
        for (pj in envoi.piecesJointes) {
            partieFichier(sb, melange, pj)
        }

        // The final marker closes the mixed block. With no attachments, the message holds only the
        // alternative part.
        sb.append("--$melange--").append(nl)
        return sb.toString()
    }

    /** Partie texte, encodée en base64 MIME (lignes de 76 caractères). */
    private fun partieTexte(sb: StringBuilder, frontiere: String, type: String, contenu: String) {
        val nl = "\r\n"
        sb.append("--$frontiere").append(nl)
        sb.append("Content-Type: $type; charset=UTF-8").append(nl)
        sb.append("Content-Transfer-Encoding: base64").append(nl)
        sb.append(nl)
        // Base64.Mime splits the output into lines of 76 characters separated by CRLF, which keeps
        // lines under the mail line-length limit.
        sb.append(Base64.Mime.encode(contenu.encodeToByteArray())).append(nl)
    }

    private fun partieFichier(sb: StringBuilder, frontiere: String, p: PieceJointe) {
        val nl = "\r\n"
        // Le nom passe par un en-tête MIME réservé à l'ASCII :
        // il faut l'encoder, sans quoi les accents se brisent à l'arrivée.
        val nom = enTeteEncode(p.nom)
        // The type comes from the text after the last dot. A name with no dot passes an empty
        // extension to mimeTypeDe.
        val type = mimeTypeDe(p.nom.substringAfterLast('.', ""))

        sb.append("--$frontiere").append(nl)
        // The same encoded name fills both the Content-Type name parameter and the
        // Content-Disposition filename.
        sb.append("Content-Type: $type; name=\"$nom\"").append(nl)
        sb.append("Content-Disposition: attachment; filename=\"$nom\"").append(nl)
        sb.append("Content-Transfer-Encoding: base64").append(nl)
        sb.append(nl)
        sb.append(Base64.Mime.encode(p.contenu)).append(nl)
    }

    /** Encode en base64 (RFC 2047) un en-tête qui sort de l'ASCII imprimable. */
    private fun enTeteEncode(texte: String): String {
        // Control characters such as tab (code 9) also count as non-printable, so they force
        // encoding as well.
        val ascii = texte.all { it.code in 32..126 }
        if (ascii) return texte
        // For example, "Café" contains é (code 233), so it becomes =?UTF-8?B?Q2Fmw6k=?=, the
        // Base64 of its five UTF-8 bytes.
        return "=?UTF-8?B?" + Base64.encode(texte.encodeToByteArray()) + "?="
    }

    /**
     * Enveloppe le corps du message dans une vraie page HTML, sauf s'il en
     * est déjà une.
     */
    private fun pageHtml(corps: String): String {
        // Leading whitespace and case are ignored, so " <HTML>..." is returned untouched rather
        // than wrapped a second time.
        if (corps.trimStart().startsWith("<!DOCTYPE", ignoreCase = true) ||
            corps.trimStart().startsWith("<html", ignoreCase = true)
        ) return corps
        // The p{margin:0} rule removes the default paragraph spacing inside the body.
        return "<!DOCTYPE html>" +
            "<html><head><meta charset=\"UTF-8\"><style>p{margin:0}</style></head>" +
            "<body style=\"font-family:Arial,Helvetica,sans-serif;font-size:14px;color:#1F2937\">" +
            corps +
            "</body></html>"
    }

    // --- Jetons -----------------------------------------------------------

    /** Les deux jetons que rend Google : un jeton d'accès, et le refresh token. */
    class JetonsGoogle(
        val acces: String,
        /** En secondes (3 600 si Google ne le précise pas). */
        val expireDansSecondes: Long,
        /** Absent quand Google n'en renvoie pas de nouveau. */
        val refresh: String?,
    )

    /**
     * Échange le code rendu par OAuth contre les deux jetons.
     */
    suspend fun echangerCode(
        code: String,
        verificateur: String,
        redirection: String,
        clientId: String,
        secret: String,
    ): JetonsGoogle = demanderJetons(
        parameters {
            /**
             * This is the authorization-code grant with PKCE: code_verifier must be the verifier
             * whose challenge started the OAuth flow.
             */
            append("grant_type", "authorization_code")
            append("code", code)
            append("code_verifier", verificateur)
            append("redirect_uri", redirection)
            append("client_id", clientId)
            append("client_secret", secret)
        }
    )

    /** Recharge un jeton d'accès avec le refresh token gardé au chaud. */
    suspend fun rafraichir(refresh: String, clientId: String, secret: String): JetonsGoogle =
        demanderJetons(
            parameters {
                // A refresh reply may omit refresh_token, in which case JetonsGoogle.refresh is
                // null.
                append("grant_type", "refresh_token")
                append("refresh_token", refresh)
                append("client_id", clientId)
                append("client_secret", secret)
            }
        )

    /** Google refuse l'autorisation : elle a été retirée ou a expiré. */
    class AutorisationRevoquee : Exception("Autorisation Gmail expirée")

    private suspend fun demanderJetons(formulaire: Parameters): JetonsGoogle {
        val reponse = client.submitForm(
            url = reglage("gmail.token.url", "GMAIL_TOKEN_URL", "https://oauth2.googleapis.com/token"),
            formParameters = formulaire,
        )

        // On garde le corps quel que soit le verdict : c'est là que Google
        // explique le refus.
        val json = runCatching {
            // A body that is not a JSON object, or not JSON at all, leaves json null instead of
            // throwing.
            Json.parseToJsonElement(reponse.bodyAsText()) as JsonObject
        }.getOrNull()

        if (!reponse.status.isSuccess()) {
            // Autorisation retirée : signalée à part, réessayer avec le même
            // jeton ne servirait à rien.
            val code = json?.champ("error")
            // A null code is not in the set, so a reply without an error field falls through to
            // the generic message below.
            if (code in setOf("invalid_grant", "unauthorized_client")) {
                throw AutorisationRevoquee()
            }
            // The detail prefers error_description, then the error code, then the HTTP status, for
            // example "Connexion Google : erreur 500" when the body is unreadable.
            val detail = json?.champ("error_description") ?: json?.champ("error")
                ?: "erreur ${reponse.status.value}"
            error("Connexion Google : $detail")
        }

        // A success reply still fails if it has no access_token. expires_in falls back to 3600
        // when it is absent or not a number.
        return JetonsGoogle(
            acces = json?.champ("access_token")
                ?: error("Connexion Google : réponse sans jeton."),
            expireDansSecondes = json?.get("expires_in")?.jsonPrimitive?.longOrNull ?: 3_600,
            refresh = json?.champ("refresh_token"),
        )
    }

    /**
     * Returns null for a missing key or a JSON null. The value is read as a primitive, so numbers
     * come back as their text.
     */
    private fun JsonObject.champ(nom: String): String? = get(nom)?.jsonPrimitive?.contentOrNull
}
