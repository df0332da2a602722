/*
 * Shows a Gmail settings card: it keeps remembered state for an unlock flag, a code field and its
 * error, the Google identifiers, a load error, a loading flag and a refresh counter, and passes
 * all of it to ContenuCarteMessagerieGmail inside a PrestoCard. Changing the counter relaunches
 * the load below.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.GoogleConfig
import com.quaneza.atelierpresto.IdentifiantsGoogle
import java.util.concurrent.CancellationException

@Composable
internal fun CarteMessagerieGmail(modifier: Modifier) {
    val deverrouille = remember { mutableStateOf(false) }
    val code = remember { mutableStateOf("") }
    val erreurCode = remember { mutableStateOf<String?>(null) }
    val ids = remember { mutableStateOf<IdentifiantsGoogle?>(null) }
    val erreur = remember { mutableStateOf<String?>(null) }
    val chargement = remember { mutableStateOf(true) }
    val actualisations = remember { mutableStateOf(0) }
    // Loads the Google identifiers again each time actualisations changes.
    LaunchedEffect(actualisations.value) {
        chargement.value = true
        try {
            // The flag is false on the first load (counter 0) and true once the counter is raised,
            // e.g. 1.
            val google = GoogleConfig.identifiants(actualisations.value > 0)
            ids.value = google
            erreur.value = null
        } catch (e: CancellationException) {
            // Rethrown so that a key change or leaving composition still cancels the load instead
            // of being shown as an error.
            throw e
        } catch (e: Throwable) {
            erreur.value = e.message ?: e::class.simpleName ?: "Erreur inconnue"
        } finally {
            // Runs on success, failure and cancellation, so the loading flag is always cleared.
            chargement.value = false
        }
    }

    PrestoCard(modifier, PaddingValues(18.dp),
        content = { ContenuCarteMessagerieGmail(chargement, actualisations, deverrouille, erreur, ids, code, erreurCode) }
    )
}
