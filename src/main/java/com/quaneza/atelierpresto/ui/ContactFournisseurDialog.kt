/*
 * The supplier's mail contacts: ContactFournisseurDialog adds one (contact null) or edits one
 * through EnregistrerAction → enregistrer → CcpuApi.enregistrerContactFournisseur (a name and a valid
 * e-mail are required); SuppressionContactDialog asks before deleting one through SupprimerAction →
 * supprimer → CcpuApi.supprimerContactFournisseur. After a success each calls onSaved (the sheet then
 * reloads its contacts) and closes; a refusal keeps the dialog open with the server's message.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import com.quaneza.atelierpresto.model.ContactMail
import com.quaneza.atelierpresto.model.Fournisseur
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Enregistre le contact une fois le nom saisi et l'e-mail valide ; un refus du serveur reste affiché. */
internal fun enregistrer(
    nomManquant: Boolean, emailInvalide: Boolean, scope: CoroutineScope, tentative: MutableState<Boolean>,
    enCours: MutableState<Boolean>, erreur: MutableState<String>, fournisseur: Fournisseur, contact: ContactMail?,
    onEnregistre: () -> Unit, onDismiss: () -> Unit, nom: MutableState<String>, email: MutableState<String>,
    telephone: MutableState<String>, civilite: MutableState<String>, actif: MutableState<Boolean>,
) {
    // tentative is set before the checks below, even when they return. The field errors only show
    // once it is true, so they appear on the first press of Enregistrer and not while the user is
    // still typing.
    tentative.value = true
    // nomManquant and emailInvalide come from the dialog's last composition. A save already under
    // way also stops here, so a double click sends only one request.
    if (nomManquant || emailInvalide || enCours.value) return
    // Every text is trimmed. idContact comes from the edited contact and is null when adding. A
    // blank civility or phone is sent as an empty string, not null.
    val saisi = ContactMail(nom.value.trim(), email.value.trim(), contact?.idContact, telephone.value.trim(), civilite.value.trim(), actif.value)
    appeler(scope, enCours, erreur, onEnregistre, onDismiss) {
        // The login of the current user is sent, or an empty string when the session holds no
        // user.
        CcpuApi.enregistrerContactFournisseur(Session.utilisateur?.login.orEmpty(), fournisseur.id, saisi)
    }
}

/** Supprime le contact chez le fournisseur. */
internal fun supprimer(
    contact: ContactMail, scope: CoroutineScope, erreur: MutableState<String>, enCours: MutableState<Boolean>,
    onSupprime: () -> Unit, onDismiss: () -> Unit,
) {
    // A contact without idContact cannot be deleted. The call returns silently, so confirming does
    // nothing and shows no error.
    val id = contact.idContact ?: return
    if (enCours.value) return
    appeler(scope, enCours, erreur, onSupprime, onDismiss) {
        CcpuApi.supprimerContactFournisseur(Session.utilisateur?.login.orEmpty(), id)
    }
}

/** Runs one save or delete: busy flag, server message on failure, onFait then onDismiss on success. */
private fun appeler(
    scope: CoroutineScope, enCours: MutableState<Boolean>, erreur: MutableState<String>,
    onFait: () -> Unit, onDismiss: () -> Unit, appel: suspend () -> Unit,
) {
    // The old error is cleared and the busy flag raised before launching, so the footer label
    // changes at once.
    erreur.value = ""
    enCours.value = true
    scope.launch {
        try {
            appel()
            // onFait runs before onDismiss, so the caller can reload its contacts before the
            // dialog closes. If appel throws, neither runs and the dialog stays open.
            onFait()
            onDismiss()
        } catch (e: CancellationException) {
            // Cancellation is passed on so the scope can stop the coroutine, for example when the
            // dialog leaves composition, instead of showing it as an error.
            throw e
        } catch (e: Throwable) {
            // The message is chosen in order: the exception's message, then its class's simple
            // name, then the fixed text. An IOException with a null message shows "IOException".
            erreur.value = e.message ?: e::class.simpleName ?: "Erreur inconnue"
        } finally {
            // The busy flag drops on every outcome, so the button is usable again after a refusal.
            enCours.value = false
        }
    }
}

/** Ajout (contact null) ou modification d'un contact mail du fournisseur. */
@Composable
fun ContactFournisseurDialog(f: Fournisseur, contact: ContactMail?, onSaved: () -> Unit, onDismiss: () -> Unit) {
    // The fields start from the edited contact, or empty when adding.
    val civilite = remember { mutableStateOf(contact?.civilite.orEmpty()) }
    val nom = remember { mutableStateOf(contact?.nom.orEmpty()) }
    val email = remember { mutableStateOf(contact?.email.orEmpty()) }
    val telephone = remember { mutableStateOf(contact?.telephone.orEmpty()) }
    // A new contact starts as active.
    val actif = remember { mutableStateOf(contact?.actif ?: true) }
    val tentative = remember { mutableStateOf(false) }
    val enCours = remember { mutableStateOf(false) }
    val erreur = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Both checks are recomputed on every recomposition from the current field values.
    val nomManquant = nom.value.isBlank()
    val emailInvalide = !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email.value.trim())
    // The action is not remembered: it is rebuilt at each composition, so it carries the current
    // nomManquant and emailInvalide values.
    val valider = EnregistrerAction(
        nomManquant, emailInvalide, scope, tentative, enCours, erreur, f, contact, onSaved, onDismiss,
        nom, email, telephone, civilite, actif,
    )
    DialogShell(
        title = if (contact == null) "Nouveau contact" else "Modifier le contact",
        subtitle = f.nom,
        icon = AppIcons.user,
        onDismiss = onDismiss,
        maxWidth = 560.dp,
        footer = {
            PiedFormulaire(erreur.value.ifEmpty { null }, if (enCours.value) "Enregistrement…" else "Enregistrer", valider, onDismiss)
        },
    ) {
        PrestoCard(Modifier.fillMaxWidth(), PaddingValues(20.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    FormField("Civilité", civilite.value, { civilite.value = it }, Modifier.weight(0.6f), placeholder = "M., Mme")
                    FormField("Prénom et nom", nom.value, { nom.value = it }, Modifier.weight(2f),
                        error = "Le nom est obligatoire.".takeIf { tentative.value && nomManquant })
                }
                // The mail and phone icons stand beside their fields, level with the input.
                Row(verticalAlignment = Alignment.Bottom) {
                    Box(Modifier.padding(bottom = 12.dp)) { ComposableSingletonsContactFournisseurDialog.`lambda-1`() }
                    Spacer(Modifier.width(10.dp))
                    FormField("E-mail", email.value, { email.value = it }, Modifier.weight(1f),
                        error = "Adresse e-mail invalide.".takeIf { tentative.value && emailInvalide })
                }
                Row(verticalAlignment = Alignment.Bottom) {
                    Box(Modifier.padding(bottom = 12.dp)) { ComposableSingletonsContactFournisseurDialog.`lambda-2`() }
                    Spacer(Modifier.width(10.dp))
                    FormField("Téléphone", telephone.value, { telephone.value = it }, Modifier.weight(1f))
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(actif.value, { actif.value = it })
                    Text("Contact actif", color = textDark, fontSize = 13.sp)
                }
            }
        }
    }
}

/** Confirmation de la suppression d'un contact du fournisseur. */
@Composable
fun SuppressionContactDialog(contact: ContactMail, onSaved: () -> Unit, onDismiss: () -> Unit) {
    val enCours = remember { mutableStateOf(false) }
    val erreur = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Like valider, the action is rebuilt at each composition and is not remembered.
    val confirmer = SupprimerAction(contact, scope, erreur, enCours, onSaved, onDismiss)
    DialogShell(
        title = "Supprimer le contact",
        subtitle = contact.nomAvecCivilite.ifBlank { contact.email },
        icon = AppIcons.trash,
        onDismiss = onDismiss,
        maxWidth = 480.dp,
        footer = {
            Text(erreur.value, Modifier.weight(1f), color = danger, fontSize = 13.sp)
            SoftButton("Annuler", onDismiss, color = textSecondary, bg = surfaceSoft)
            SoftButton(if (enCours.value) "Suppression…" else "Supprimer", confirmer, icon = AppIcons.trash, color = danger, bg = dangerSoft)
        },
    ) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            ComposableSingletonsContactFournisseurDialog.`lambda-3`()
            Spacer(Modifier.width(16.dp))
            Text(
                "Le contact « ${contact.nomAvecCivilite.ifBlank { contact.email }} » sera supprimé du fournisseur.",
                color = textDark, fontSize = 14.sp,
            )
        }
    }
}
