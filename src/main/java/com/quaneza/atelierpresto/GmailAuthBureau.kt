/*
 * Supplies a Gmail access token for the logged-in user, reusing one cached in memory, refreshing
 * it from a stored refresh token, or else running a browser consent round-trip. jeton() is the
 * entry point: it checks configuration, resets the cache when the login changes, then tries the
 * cache, the stored refresh token and the interactive path in that order. connexionInteractive
 * builds a PKCE challenge and state value, opens the browser and blocks on a loopback socket
 * through attendreCode until Google redirects back. memoriser is the single place where the cache,
 * the stored refresh token and StatutGmail are updated on success.
 */
package com.quaneza.atelierpresto

import com.quaneza.atelierpresto.data.GmailApi
import com.quaneza.atelierpresto.data.Session
import java.awt.Desktop
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Autorisation Gmail de l'app de bureau, par le "loopback flow" : l'ordinateur a un
 * navigateur, on l'ouvre sur l'écran de consentement Google, et un écouteur HTTP local
 * capte le retour OAuth.
 *
 * Le jeton d'actualisation est gardé par utilisateur (`gmail.refresh.<login>`) : un autre
 * salarié doit autoriser son propre Gmail.
 */
internal object GmailAuthBureau : GmailAuth {

    /** 3 minutes pour finir l'autorisation, puis on abandonne sans rien envoyer. */
    private const val DELAI_CONNEXION_MS = 3 * 60 * 1000

    /**
     * Serialises jeton and oublier, so the three cache fields below change together; a caller
     * waits while another holds it, including during the interactive flow of up to three minutes.
     */
    private val verrou = Mutex()

    // Mémoire tampon du jeton d'accès — propre au login qu'elle sert, pour ne jamais
    // rendre celui d'un autre salarié après un changement de session.
    private var jetonAcces: String? = null
    /**
     * Epoch milliseconds after which jetonAcces is no longer served; 0 forces a refresh.
     */
    private var expireA: Long = 0L
    /**
     * Login that jetonAcces and expireA belong to; jeton compares it with the session login before
     * reading the cache.
     */
    private var loginJeton: String? = null

    private fun cleRefresh(login: String) = "gmail.refresh.$login"

    private fun loginCourant() = Session.utilisateur?.login ?: error("Aucun utilisateur connecté.")

    /**
     * With renouveler true the cache is skipped, but the stored refresh token is still tried
     * before any browser prompt.
     */
    override suspend fun jeton(renouveler: Boolean): String = verrou.withLock {
        val ids = GoogleConfig.identifiants()
        if (ids.clientIdBureau.isBlank()) {
            error(
                "Envoi Gmail non configuré : identifiant client Google (bureau) absent de " +
                    "services-atelier.example (webservice config_gmail).",
            )
        }
        val login = loginCourant()

        // A different session login discards the previous user's cached token before anything is
        // read.
        if (loginJeton != login) {
            jetonAcces = null
            expireA = 0L
            loginJeton = login
        }

        val actuel = jetonAcces
        // Serves the cache only when not forced, present and still before expireA.
        if (!renouveler && actuel != null && System.currentTimeMillis() < expireA) {
            return@withLock actuel
        }
        // A blanked key counts as absent, which is how oublier and the revocation branch erase it.
        val refreshStocke = loadSetting(cleRefresh(login))?.takeIf { it.isNotBlank() }

        if (refreshStocke != null) {
            val jetons = try {
                GmailApi.rafraichir(refreshStocke, ids.clientIdBureau, ids.clientSecretBureau)
            } catch (revoquee: GmailApi.AutorisationRevoquee) {
                // Jeton mort : on oublie, et on redemande l'autorisation au navigateur.
                saveSetting(cleRefresh(login), "")
                StatutGmail.marquer(false, login)
                // The catch yields the interactive result, so a revoked token is replaced within
                // the same call.
                connexionInteractive(ids)
            }
            return@withLock memoriser(login, jetons)
        }

        // Première autorisation de cet utilisateur sur ce poste.
        memoriser(login, connexionInteractive(ids))
    }

    /**
     * Checks only that a refresh token is stored for the current login, without contacting Google,
     * and updates StatutGmail with the answer; no session gives false.
     */
    override suspend fun estAutorise(): Boolean {
        val login = Session.utilisateur?.login ?: return false
        return (!loadSetting(cleRefresh(login)).isNullOrBlank()).also { StatutGmail.marquer(it, login) }
    }

    override val peutOublier: Boolean
        get() = true

    override suspend fun oublier() = verrou.withLock {
        val login = loginCourant()
        // On vide la clé plutôt que de la supprimer.
        saveSetting(cleRefresh(login), "")
        // Clears the cache only if it belongs to the login being forgotten.
        if (loginJeton == login) {
            jetonAcces = null
            expireA = 0L
        }
        StatutGmail.marquer(false, login)
    }

    private fun memoriser(login: String, j: GmailApi.JetonsGoogle): String {
        jetonAcces = j.acces
        // On retire une minute de marge pour ne jamais servir un jeton déjà périmé.
        expireA = System.currentTimeMillis() + (j.expireDansSecondes - 60).coerceAtLeast(60) * 1000L
        loginJeton = login
        // Without a new refresh token in the response, the one already stored stays in place.
        j.refresh?.let { saveSetting(cleRefresh(login), it) }
        StatutGmail.marquer(true, login)
        return j.acces
    }

    /** Ouvre le navigateur sur l'écran de consentement et attend le retour, puis échange le code. */
    private suspend fun connexionInteractive(ids: IdentifiantsGoogle): GmailApi.JetonsGoogle {
        val aleatoire = SecureRandom()
        // Returns n random bytes as unpadded base64url: 48 bytes give 64 characters, 16 bytes give
        // 22.
        fun hasard(n: Int) = Base64.getUrlEncoder().withoutPadding().encodeToString(
            ByteArray(n).also { aleatoire.nextBytes(it) },
        )

        // PKCE : un secret jetable, dont seul l'empreinte part à Google. L'interception du
        // code en route serait ainsi inutile sans ce secret.
        val verificateur = hasard(48)
        // S256 challenge: base64url of the SHA-256 of the verifier's ASCII bytes, sent with the
        // authorisation request while the verifier itself only goes to echangerCode.
        val defi = Base64.getUrlEncoder().withoutPadding().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(verificateur.toByteArray(Charsets.US_ASCII)),
        )
        // Random state, checked in attendreCode to reject a redirect not produced by this request.
        val etat = hasard(16)

        // The socket stays open until attendreCode returns, then use closes it; the redirect URI
        // is returned too because the code exchange must repeat it exactly.
        val (code, redirection) = withContext(Dispatchers.IO) {
            // Port laissé au choix du système (0).
            ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { serveur ->
                val redirection = "http://127.0.0.1:${serveur.localPort}"
                // Scope limited to sending mail; access_type=offline asks for a refresh token and
                // prompt includes consent so one is issued again on re-authorisation.
                val url = GmailApi.reglage("gmail.auth.url", "GMAIL_AUTH_URL", "https://accounts.google.com/o/oauth2/v2/auth") +
                    "?client_id=${enc(ids.clientIdBureau)}" +
                    "&redirect_uri=${enc(redirection)}" +
                    "&response_type=code" +
                    "&scope=${enc("https://www.googleapis.com/auth/gmail.send")}" +
                    "&code_challenge=$defi&code_challenge_method=S256" +
                    "&access_type=offline" +
                    "&prompt=${enc("select_account consent")}" +
                    "&state=$etat" +
                    // Le compte attendu d'office, s'il est connu.
                    (Session.utilisateur?.email?.takeIf { it.isNotBlank() }
                        ?.let { "&login_hint=${enc(it)}" }
                        ?: "")

                // Réglage gmail.browser (ou GMAIL_BROWSER) : la commande qui ouvre l'adresse, à la
                // place du navigateur du système.
                val navigateur = GmailApi.reglage("gmail.browser", "GMAIL_BROWSER", "")
                // Fails with IllegalStateException before waiting if no browser can be opened.
                check(navigateur.isNotEmpty() || Desktop.isDesktopSupported() &&
                    Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    "Impossible d'ouvrir le navigateur pour la connexion Google."
                }
                if (navigateur.isNotEmpty()) ProcessBuilder(navigateur.split(' ').filter { it.isNotEmpty() } + url).inheritIO().start()
                else Desktop.getDesktop().browse(URI(url))

                // Bounds each accept call so a missing redirect does not block forever.
                serveur.soTimeout = DELAI_CONNEXION_MS
                attendreCode(serveur, etat) to redirection
            }
        }

        return GmailApi.echangerCode(code, verificateur, redirection, ids.clientIdBureau, ids.clientSecretBureau)
    }

    private fun enc(v: String): String = URLEncoder.encode(v, Charsets.UTF_8)

    /**
     * Attend le retour Google : une requête GET sur le port local. On répond une page simple
     * (qui dit qu'on peut fermer l'onglet) et on rend le code d'autorisation.
     *
     * Sur toute autre issue (refus, état faux, délai dépassé) on lève IllegalStateException
     * avec un message lisible.
     */
    private fun attendreCode(serveur: ServerSocket, etatAttendu: String): String {
        // Overall deadline across all connections, since each accept restarts the socket timeout.
        val limite = System.currentTimeMillis() + DELAI_CONNEXION_MS
        while (System.currentTimeMillis() < limite) {
            val socket = try {
                serveur.accept()
            } catch (_: SocketTimeoutException) {
                break
            }
            socket.use { s ->
                // Reading is bounded by the time left before the overall deadline.
                s.soTimeout = (limite - System.currentTimeMillis()).coerceAtLeast(1L).toInt()
                val ligne = try {
                    s.getInputStream().bufferedReader().readLine()
                } catch (_: SocketTimeoutException) {
                    null
                } ?: return@use
                // "GET /?code=...&state=... HTTP/1.1"
                val cible = ligne.split(" ").getOrNull(1) ?: return@use
                // Example: "GET /?code=abc&state=xyz HTTP/1.1" yields {code=abc, state=xyz}; a
                // repeated key keeps its last value.
                val params = cible.substringAfter('?', "")
                    .split('&')
                    .filter { it.contains('=') }
                    .associate {
                        URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to
                            URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
                    }
                // Un navigateur demande aussi /favicon.ico : on répond 404.
                if (params.isEmpty()) {
                    // Requests without query parameters, such as /favicon.ico, get a 404 and the
                    // loop keeps listening.
                    repondre(s, 404, "")
                    return@use
                }

                val erreur = params["error"]
                val code = params["code"]
                // ok implies code is non-null, which the code!! below relies on.
                val ok = erreur == null && code != null && params["state"] == etatAttendu
                repondre(s, 200, if (ok)
                    "Vulcain Atelier est autorisé à envoyer vos mails. Vous pouvez fermer cet onglet."
                else
                    "Connexion Google interrompue. Vous pouvez fermer cet onglet et réessayer depuis Vulcain Atelier.")

                // A denied or mismatched redirect still gets a page first, then ends the wait with
                // an error instead of listening for another request.
                if (erreur == "access_denied") error("Autorisation Gmail refusée.")
                if (!ok) error("Connexion Google interrompue${erreur?.let { " ($it)" } ?: ""}.")
                return code!!
            }
        }
        // Reached on accept timeout or when the overall deadline passes.
        error("Connexion Google non terminée dans le délai : rien n'a été envoyé.")
    }

    private fun repondre(s: Socket, statut: Int, message: String) {
        val corps = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Vulcain Atelier</title></head>" +
            "<body style=\"font-family:Arial,sans-serif;padding:48px;color:#1F2937\">" +
            "<h2>Vulcain Atelier</h2><p>$message</p></body></html>"
        // Content-Length counts UTF-8 bytes, not characters, since the message contains accented
        // letters.
        val octets = corps.toByteArray(Charsets.UTF_8)
        val sortie = s.getOutputStream()
        // Headers are pure ASCII; Connection: close tells the browser the socket ends after this
        // reply.
        sortie.write(
            ("HTTP/1.1 $statut OK\r\n" +
                "Content-Type: text/html; charset=UTF-8\r\n" +
                "Content-Length: ${octets.size}\r\n" +
                "Connection: close\r\n\r\n").toByteArray(Charsets.US_ASCII),
        )
        sortie.write(octets)
        sortie.flush()
    }
}
