/*
 * The supplier form: creates a supplier (fournisseur null) or edits one. The fields live in
 * remembered MutableState holders handed to FournisseurFormDialogEnregistrerAction, whose save
 * sends the supplier through CcpuApi.enregistrerFournisseur and hands it back with the id the
 * server gave. A refused save keeps the form open with the server's message in its footer.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.data.Session
import com.quaneza.atelierpresto.model.Fournisseur
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Création (fournisseur null) ou modification d'un fournisseur global. */
@Composable
fun FournisseurFormDialog(
    fournisseur: Fournisseur?,
    onEnregistre: (Fournisseur) -> Unit,
    onDismiss: () -> Unit,
) {
    // Each field is seeded from fournisseur only on the first composition, because remember has no
    // key; a null fournisseur starts every text field empty.
    val nom = remember { mutableStateOf(fournisseur?.nom.orEmpty()) }
    val adresse = remember { mutableStateOf(fournisseur?.adresse.orEmpty()) }
    val codePostal = remember { mutableStateOf(fournisseur?.codePostal.orEmpty()) }
    val ville = remember { mutableStateOf(fournisseur?.ville.orEmpty()) }
    val pays = remember { mutableStateOf(fournisseur?.pays.orEmpty()) }
    // A null fournisseur leaves both flags unchecked.
    val suspendu = remember { mutableStateOf(fournisseur?.suspendu ?: false) }
    val sousSurveillance = remember { mutableStateOf(fournisseur?.sousSurveillance ?: false) }
    val observation = remember { mutableStateOf(fournisseur?.observation.orEmpty()) }
    // The name error shows only after a first save attempt.
    val tentative = remember { mutableStateOf(false) }
    // Stays true from launch until the request's finally block. While true, further saves are
    // ignored and the footer button reads "Enregistrement…".
    val enCours = remember { mutableStateOf(false) }
    // Null means the footer shows no error; otherwise it holds the text of the last refused save.
    val erreur = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // nomManquant is computed from nom.value during this composition. Reading nom.value here makes
    // every edit recompose the dialog, so the action is rebuilt each time with the current
    // blankness.
    val enregistrer = FournisseurFormDialogEnregistrerAction(
        nom.value.isBlank(), scope, tentative, enCours, erreur, fournisseur, onEnregistre, onDismiss,
        nom, adresse, codePostal, ville, pays, suspendu, sousSurveillance, observation,
    )
    // The title and subtitle depend on whether fournisseur is null. For example, id 12 named
    // Dupont gives the subtitle "Fournisseur n° 12 · Dupont".
    DialogShell(
        title = if (fournisseur == null) "Nouveau fournisseur" else "Modifier le fournisseur",
        subtitle = fournisseur?.let { "Fournisseur n° ${it.id} · ${it.nom}" } ?: "Fiche fournisseur globale",
        icon = AppIcons.`package`,
        onDismiss = onDismiss,
        maxWidth = 640.dp,
        footer = { PiedFormulaire(erreur.value, if (enCours.value) "Enregistrement…" else "Enregistrer", enregistrer, onDismiss) },
    ) {
        PrestoCard(Modifier.fillMaxWidth(), PaddingValues(20.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // A blank name shows "Obligatoire" only once tentative is true, so an untouched
                // new form opens without an error.
                FormField("Nom", nom.value, { nom.value = it }, Modifier.fillMaxWidth(), isObligatoire = true,
                    error = if (tentative.value && nom.value.isBlank()) "Obligatoire" else null)
                FormField("Adresse", adresse.value, { adresse.value = it }, Modifier.fillMaxWidth(), singleLine = false)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The weights sum to 3, so the space left after spacing splits about 23% for
                    // the postal code, 43% for the city and 33% for the country.
                    FormField("Code postal", codePostal.value, { codePostal.value = it }, Modifier.weight(0.7f))
                    FormField("Ville", ville.value, { ville.value = it }, Modifier.weight(1.3f))
                    FormField("Pays", pays.value, { pays.value = it }, Modifier.weight(1f))
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The two flags are independent, so a supplier can be both suspended and under
                    // watch.
                    Checkbox(suspendu.value, { suspendu.value = it })
                    Text("Suspendu", color = textDark, fontSize = 13.sp)
                    Checkbox(sousSurveillance.value, { sousSurveillance.value = it })
                    Text("Sous surveillance", color = textDark, fontSize = 13.sp)
                }
                FormField("Observation", observation.value, { observation.value = it }, Modifier.fillMaxWidth(), singleLine = false)
            }
        }
    }
}

/**
 * Enregistre le formulaire : rien tant que le nom manque ou qu'un envoi est en cours ; sinon le
 * fournisseur part au serveur, puis revient à l'appelant avec son identifiant et le formulaire se
 * ferme. Un refus laisse le formulaire ouvert avec le message du serveur.
 */
internal fun fournisseurFormDialogEnregistrer(
    nomManquant: Boolean,
    scope: CoroutineScope,
    tentative: MutableState<Boolean>,
    enCours: MutableState<Boolean>,
    erreur: MutableState<String?>,
    fournisseur: Fournisseur?,
    onEnregistre: (Fournisseur) -> Unit,
    onDismiss: () -> Unit,
    nom: MutableState<String>,
    adresse: MutableState<String>,
    codePostal: MutableState<String>,
    ville: MutableState<String>,
    pays: MutableState<String>,
    suspendu: MutableState<Boolean>,
    sousSurveillance: MutableState<Boolean>,
    observation: MutableState<String>,
) {
    // Set before the guard, so a click with a blank name still reveals the name error even though
    // nothing is sent.
    tentative.value = true
    // The enCours check stops a second click from launching a duplicate request while one is
    // pending.
    if (nomManquant || enCours.value) return
    // Clears the previous refusal so a stale message does not linger during the new attempt.
    erreur.value = null
    enCours.value = true
    // A new supplier is sent with id 0, and the server's returned id replaces it. Every text value
    // is trimmed, so "  Lyon " is sent as "Lyon".
    val f = Fournisseur(
        id = fournisseur?.id ?: 0, nom = nom.value.trim(), adresse = adresse.value.trim(),
        codePostal = codePostal.value.trim(), ville = ville.value.trim(), pays = pays.value.trim(),
        suspendu = suspendu.value, sousSurveillance = sousSurveillance.value, observation = observation.value.trim(),
    )
    // Runs in the composition's remembered scope, so the request is cancelled if the dialog leaves
    // the composition.
    scope.launch {
        try {
            val id = CcpuApi.enregistrerFournisseur(Session.utilisateur?.login.orEmpty(), f)
            // The saved supplier reaches the caller before the dialog is dismissed.
            onEnregistre(f.copy(id = id))
            onDismiss()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Falls back from the message to the class name, so an IOException with no message
            // displays "IOException".
            erreur.value = e.message ?: e::class.simpleName ?: "Erreur inconnue"
        } finally {
            // Runs on both success and failure, so the button becomes usable again after a refused
            // save.
            enCours.value = false
        }
    }
}
