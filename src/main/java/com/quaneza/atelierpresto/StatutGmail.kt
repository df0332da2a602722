/*
 * Keeps an in-memory, Compose-observable record of which login last passed the Gmail check.
 */
package com.quaneza.atelierpresto

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.quaneza.atelierpresto.data.Session

/**
 * État runtime de la connectivité Gmail du compte connecté.
 * Gardé uniquement en MÉMOIRE (aucune persistance).
 *
 * `loginAutorise` mémorise à quel compte correspondait la dernière vérif : si
 * l'utilisateur change (déconnexion/reconnexion sous un autre login), l'état
 * ne doit pas « fuir » et s'appliquer au mauvais compte. La comparaison est
 * faite à la lecture (getter), sans avoir à vider l'objet à chaque
 * logout/login.
 */
object StatutGmail {
    private var loginAutorise: String? by mutableStateOf(null)

    /**
     * Also false when there is no current user, even if a login is still recorded.
     */
    val autorise: Boolean
        get() = loginAutorise != null && loginAutorise == Session.utilisateur?.login

    /**
     * A failure clears the record only when it concerns the recorded login, so a late failed check
     * for account A leaves account B's authorisation intact.
     */
    fun marquer(autorise: Boolean, login: String? = Session.utilisateur?.login) {
        if (autorise) {
            // If login is null, this stores null, and autorise then stays false.
            loginAutorise = login
        } else if (loginAutorise == login) {
            loginAutorise = null
        }
    }
}
