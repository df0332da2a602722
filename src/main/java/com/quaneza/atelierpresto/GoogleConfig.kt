/*
 * Fetches the shared Google OAuth credentials through CcpuApi for the logged-in user and keeps one
 * set in memory, keyed by login. Every fresh fetch also blanks any leftover credential keys in the
 * local settings.
 */
package com.quaneza.atelierpresto

import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.data.Session

/**
 * Accès aux identifiants Google partagés, lus via [CcpuApi] pour l'utilisateur
 * connecté et gardés en cache par login.
 */
object GoogleConfig {
    // Scope d'envoi de mails Gmail.
    const val SCOPE_GMAIL_ENVOI: String = "https://www.googleapis.com/auth/gmail.send"

    /**
     * Code de sécurité : réglage `atelier.code.securite` (propriété système), sinon variable
     * d'environnement `ATELIER_CODE_SECURITE` ; null quand il manque, et aucun code n'est accepté.
     */
    val CODE_SECURITE: String?
        get() = (System.getProperty("atelier.code.securite") ?: System.getenv("ATELIER_CODE_SECURITE"))?.trim()?.takeIf { it.isNotEmpty() }

    private var enCache: IdentifiantsGoogle? = null
    private var loginCache: String? = null

    /**
     * Throws IllegalStateException when no user is logged in, since the lookup needs the login.
     */
    suspend fun identifiants(actualiser: Boolean = false): IdentifiantsGoogle {
        val login = Session.utilisateur?.login
            ?: error("Aucun utilisateur connecté.")
        val actuels = enCache
        // Reuses the cache only when it is filled, no refresh is asked and the login matches.
        // Switching users or passing actualiser=true refetches.
        if (actuels != null && !actualiser && loginCache == login) return actuels
        val jeu = CcpuApi.identifiantsGmail(login)
        enCache = jeu
        loginCache = login
        nettoyerAnciensReglages()
        return jeu
    }

    /**
     * Vide les anciens identifiants Google laissés dans les réglages locaux.
     * Sans effet si déjà vides.
     */
    private fun nettoyerAnciensReglages() {
        val cles = arrayOf(
            "google.client_id_bureau",
            "google.client_secret_bureau",
            "google.client_id_web"
        )
        for (cle in cles) {
            if (!loadSetting(cle).isNullOrEmpty()) saveSetting(cle, "")
        }
    }
}
