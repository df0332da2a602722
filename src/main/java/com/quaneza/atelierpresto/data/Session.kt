/*
 * Keeps the signed-in user as Compose observable state, restored at startup from a stored JSON
 * setting and written back whenever a session opens or closes. ouvrir stores the user only when
 * resterConnecte is true; otherwise it writes an empty string, which restaurer treats as no
 * session. verifier asks CcpuApi again with the current login, then either closes the session with
 * a message or reopens it with the returned user, keeping the earlier remember choice.
 */
package com.quaneza.atelierpresto.data

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.quaneza.atelierpresto.loadSetting
import com.quaneza.atelierpresto.model.ResultatConnexion
import com.quaneza.atelierpresto.model.Utilisateur
import com.quaneza.atelierpresto.saveSetting
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

object Session {

    private const val CLE = "session_utilisateur"
    private val json = Json { ignoreUnknownKeys = true }

    /** Intervalle entre deux vérifications de la session (une heure). */
    const val INTERVALLE_VERIFICATION_MS: Long = 60 * 60 * 1000

    private fun restaurer(): Utilisateur? {
        val brut = loadSetting(CLE) ?: return null
        if (brut.isBlank()) return null
        // Stored text that cannot be decoded yields null, so a corrupt setting starts signed out
        // instead of throwing.
        return runCatching { json.decodeFromString<Utilisateur>(brut) }.getOrNull()
    }

    var utilisateur by mutableStateOf(restaurer())
        private set
    var messageDeconnexion by mutableStateOf<String?>(null)
        private set

    /**
     * Initialised from utilisateur, so it must stay declared after it; a restored session counts
     * as remembered.
     */
    private var memorisee: Boolean = utilisateur != null

    /** Vrai juste après la restauration d'une session depuis le stockage persistant. */
    var restauree: Boolean = utilisateur != null
        private set

    fun ouvrir(u: Utilisateur, resterConnecte: Boolean) {
        utilisateur = u
        memorisee = resterConnecte
        restauree = false
        messageDeconnexion = null
        // The empty string overwrites any previously stored session.
        saveSetting(CLE, if (resterConnecte) json.encodeToString(Utilisateur.serializer(), u) else "")
    }

    fun deconnecter(message: String? = null) {
        utilisateur = null
        memorisee = false
        messageDeconnexion = message
        saveSetting(CLE, "")
    }

    /** Revérifie la session auprès du serveur ; déconnecte si la connexion est refusée. */
    suspend fun verifier() {
        val u = utilisateur ?: return
        val resultat = try {
            CcpuApi.connecter(u.login, null, true)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation still propagates; any other error keeps the
            // session.
            throw e
        } catch (e: Throwable) {
            return   // en cas d'échec : on garde la session
        }
        // Drops the result if the user signed out or changed while the request was pending.
        if (utilisateur?.login != u.login) return   // session changée entre-temps
        // Autorise goes through ouvrir, which also clears restauree and rewrites storage according
        // to memorisee.
        when (resultat) {
            is ResultatConnexion.Refuse ->
                deconnecter("Session fermée : ${resultat.message}")
            is ResultatConnexion.Autorise ->
                ouvrir(resultat.utilisateur, memorisee)
        }
    }
}
