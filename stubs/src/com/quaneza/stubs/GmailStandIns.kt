/*
 * Stand-ins of Google for the program's Gmail jobs (GmailAuthBureau, GmailApi), on 127.0.0.1:
 * - GoogleConnexionStandIn: Google's sign-in service, which is not rebuilt. Its authorisation page
 *   (/auth, setting gmail.auth.url) asks nothing and answers at once with a redirect to the given
 *   redirect_uri, carrying a new code and the request's state; its token endpoint (/token, setting
 *   gmail.token.url) gives an access token for a code it issued (with a refresh token) or for a
 *   refresh token it issued, and refuses anything else with invalid_grant, as Google does.
 * - GmailEnvoiStandIn: a small working replacement of Gmail's send endpoint (/send, setting
 *   gmail.send.url). It takes the uploaded RFC 822 message with an access token that the sign-in
 *   stand-in issued and stores it as an .eml file in an outbox folder instead of delivering it.
 */
package com.quaneza.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

private fun serveur(port: Int): HttpServer =
    HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

/** « a=1&b=2 » (requête ou formulaire) → {a=1, b=2}. */
private fun parametres(texte: String?): Map<String, String> =
    texte.orEmpty().split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
    }

private fun repondre(x: HttpExchange, statut: Int, json: String) {
    val octets = json.toByteArray()
    x.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
    x.sendResponseHeaders(statut, octets.size.toLong())
    x.responseBody.use { it.write(octets) }
}

class GoogleConnexionStandIn private constructor(private val server: HttpServer) {

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    private val codes = ConcurrentHashMap.newKeySet<String>()
    private val refresh = ConcurrentHashMap.newKeySet<String>()
    private val acces = ConcurrentHashMap.newKeySet<String>()

    /** Vrai pour un jeton d'accès que ce remplaçant a donné. */
    fun accepte(jeton: String): Boolean = jeton in acces

    private fun nouveau(ensemble: MutableSet<String>) = UUID.randomUUID().toString().also { ensemble += it }

    private fun autoriser(x: HttpExchange) {
        val p = parametres(x.requestURI.rawQuery)
        val retour = p["redirect_uri"] ?: return repondre(x, 400, """{"error":"invalid_request"}""")
        val code = URLEncoder.encode(nouveau(codes), Charsets.UTF_8)
        x.responseHeaders.add("Location", "$retour?code=$code&state=${URLEncoder.encode(p["state"].orEmpty(), Charsets.UTF_8)}")
        x.sendResponseHeaders(302, -1)
        x.close()
    }

    private fun jetons(x: HttpExchange) {
        val p = parametres(x.requestBody.readAllBytes().decodeToString())
        val parCode = p["grant_type"] == "authorization_code"
        val connu = if (parCode) codes.remove(p["code"]) else p["grant_type"] == "refresh_token" && p["refresh_token"] in refresh
        if (!connu) return repondre(x, 400, """{"error":"invalid_grant","error_description":"Code ou jeton inconnu."}""")
        val suite = if (parCode) ""","refresh_token":"${nouveau(refresh)}"""" else ""
        repondre(x, 200, """{"access_token":"${nouveau(acces)}","expires_in":3600,"token_type":"Bearer"$suite}""")
    }

    companion object {
        /** Démarre le remplaçant sur 127.0.0.1 et [port] (0 : un port libre). */
        fun start(port: Int): GoogleConnexionStandIn {
            val standIn = GoogleConnexionStandIn(serveur(port))
            standIn.server.createContext("/auth") { standIn.autoriser(it) }
            standIn.server.createContext("/token") { standIn.jetons(it) }
            standIn.server.start()
            return standIn
        }
    }
}

class GmailEnvoiStandIn private constructor(private val server: HttpServer, val boite: File, private val accepte: (String) -> Boolean) {

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    private val compteur = AtomicInteger()

    private fun envoyer(x: HttpExchange) {
        val jeton = x.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
        if (!accepte(jeton)) return repondre(x, 401, """{"error":{"code":401,"message":"Jeton d'accès invalide."}}""")
        val message = x.requestBody.readAllBytes()
        if (x.requestMethod != "POST" || message.isEmpty()) return repondre(x, 400, """{"error":{"code":400,"message":"Message absent."}}""")
        val id = "${System.currentTimeMillis()}-${compteur.incrementAndGet()}"
        boite.mkdirs()
        File(boite, "$id.eml").writeBytes(message)
        repondre(x, 200, """{"id":"$id","threadId":"$id","labelIds":["SENT"]}""")
    }

    companion object {
        /**
         * Démarre le remplaçant sur 127.0.0.1 et [port] (0 : un port libre) ; les messages vont dans [boite]
         * (réglage stubs.gmail.outbox ou STUBS_GMAIL_OUTBOX, sinon target/gmail-outbox). [accepte] dit si un
         * jeton d'accès est bon.
         */
        fun start(
            port: Int,
            accepte: (String) -> Boolean,
            boite: File = File(System.getProperty("stubs.gmail.outbox") ?: System.getenv("STUBS_GMAIL_OUTBOX") ?: "target/gmail-outbox"),
        ): GmailEnvoiStandIn {
            val standIn = GmailEnvoiStandIn(serveur(port), boite, accepte)
            standIn.server.createContext("/send") { standIn.envoyer(it) }
            standIn.server.start()
            return standIn
        }
    }
}
