/*
 * The login screen: login, password and "rester connecté"; the server's refusal, or the message of
 * a closed session, shows under the fields. connecter asks CcpuApi and opens the Session.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.data.Session
import com.quaneza.atelierpresto.model.ResultatConnexion
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Demande la connexion au serveur ; un refus ou une erreur s'affiche dans [erreur]. */
internal fun connecter(
    scope: CoroutineScope,
    enCours: MutableState<Boolean>,
    login: MutableState<String>,
    motDePasse: MutableState<String>,
    erreur: MutableState<String>,
    resterConnecte: MutableState<Boolean>,
) {
    // Nothing happens while a request is already running or when the login is empty or only
    // spaces. The password may be blank, and no message is shown in that case: a login of "  "
    // returns here and leaves erreur as it was.
    if (enCours.value || login.value.isBlank()) return
    // The busy flag is raised before launching, so the button label switches at once and a second
    // tap is stopped by the guard above. Clearing erreur keeps an old refusal from staying on
    // screen during the new attempt.
    enCours.value = true
    erreur.value = ""
    scope.launch {
        try {
            // Only the login is trimmed: " abc " is sent as "abc", while the password goes as
            // typed. Autorise opens the session with the checkbox's choice. Refuse puts the
            // server's message into erreur, which the screen shows under the fields.
            when (val r = CcpuApi.connecter(login.value.trim(), motDePasse.value)) {
                is ResultatConnexion.Autorise -> Session.ouvrir(r.utilisateur, resterConnecte.value)
                is ResultatConnexion.Refuse -> erreur.value = r.message
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine really stops, for example when the screen
            // leaves composition, instead of being shown as a login error.
            throw e
        } catch (e: Exception) {
            // Any other exception shows its own message, or the fixed text when its message is
            // null.
            erreur.value = e.message ?: "Connexion impossible"
        } finally {
            // Runs on success, refusal and failure alike, so the button returns to "Se connecter"
            // and the next attempt passes the busy guard.
            enCours.value = false
        }
    }
}

@Composable
fun ConnexionScreen() {
    // The scope is tied to this composable, so a request launched from here is cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    val enCours = remember { mutableStateOf(false) }
    val login = remember { mutableStateOf("") }
    val motDePasse = remember { mutableStateOf("") }
    val erreur = remember { mutableStateOf("") }
    // The "rester connecté" box starts checked.
    val resterConnecte = remember { mutableStateOf(true) }
    // The action is built once and receives the state holders rather than their current values, so
    // it need not be rebuilt as the fields change.
    val valider = remember { ConnecterAction(scope, enCours, login, motDePasse, erreur, resterConnecte) }
    Box(Modifier.fillMaxSize().background(canvas), contentAlignment = Alignment.Center) {
        PrestoCard(Modifier.width(400.dp), padding = PaddingValues(28.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    GradientTile(AppIcons.user, tileSize = 44.dp)
                    Column(Modifier.padding(start = 14.dp)) {
                        Text("Vulcain Atelier", style = MaterialTheme.typography.headlineMedium, color = ink)
                        Text("Connectez-vous pour continuer", color = textSecondary, fontSize = 13.sp)
                    }
                }
                // When the session was closed with a message, it appears above the fields until
                // Session clears it.
                Session.messageDeconnexion?.let { Text(it, color = statusAttenteText, fontSize = 13.sp) }
                FormField("Identifiant", login.value, { login.value = it }, Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next))
                // Pressing Done on the password keyboard runs the same action as the button. The
                // Next action on the login field only moves focus.
                FormField("Mot de passe", motDePasse.value, { motDePasse.value = it }, Modifier.fillMaxWidth(),
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { valider() }))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(resterConnecte.value, { resterConnecte.value = it })
                    Text("Rester connecté", color = textDark, fontSize = 13.sp)
                }
                // The error line takes space only when there is text; each new attempt empties it
                // first.
                if (erreur.value.isNotBlank()) Text(erreur.value, color = danger, fontSize = 13.sp)
                GradientButton(if (enCours.value) "Connexion…" else "Se connecter", valider, Modifier.fillMaxWidth())
            }
        }
    }
}
