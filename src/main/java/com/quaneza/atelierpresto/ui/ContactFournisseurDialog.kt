/*
 * The supplier's mail contacts: ContactFournisseurDialog adds one (contact null) or edits one
 * through CcpuApi.enregistrerContactFournisseur; SuppressionContactDialog asks before deleting one
 * through CcpuApi.supprimerContactFournisseur. After a success each calls onSaved (the sheet then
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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

/** Runs one save or delete: busy flag, server message on failure, onSaved then onDismiss on success. */
private fun CoroutineScope.envoyer(
    enCours: (Boolean) -> Unit, erreur: (String?) -> Unit, onSaved: () -> Unit, onDismiss: () -> Unit,
    appel: suspend () -> Unit,
) {
    erreur(null)
    enCours(true)
    launch {
        try {
            appel()
            onSaved()
            onDismiss()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            erreur(e.message ?: e::class.simpleName ?: "Erreur inconnue")
        } finally {
            enCours(false)
        }
    }
}

/** Ajout (contact null) ou modification d'un contact mail du fournisseur. */
@Composable
fun ContactFournisseurDialog(f: Fournisseur, contact: ContactMail?, onSaved: () -> Unit, onDismiss: () -> Unit) {
    var civilite by remember { mutableStateOf(contact?.civilite.orEmpty()) }
    var nom by remember { mutableStateOf(contact?.nom.orEmpty()) }
    var email by remember { mutableStateOf(contact?.email.orEmpty()) }
    var telephone by remember { mutableStateOf(contact?.telephone.orEmpty()) }
    var actif by remember { mutableStateOf(contact?.actif ?: true) }
    var enCours by remember { mutableStateOf(false) }
    var erreur by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    DialogShell(
        title = if (contact == null) "Nouveau contact" else "Modifier le contact",
        subtitle = f.nom,
        icon = AppIcons.user,
        onDismiss = onDismiss,
        maxWidth = 560.dp,
        footer = {
            PiedFormulaire(erreur, if (enCours) "Enregistrement…" else "Enregistrer", {
                if (!enCours) scope.envoyer({ enCours = it }, { erreur = it }, onSaved, onDismiss) {
                    CcpuApi.enregistrerContactFournisseur(
                        Session.utilisateur?.login.orEmpty(), f.id,
                        ContactMail(nom, email, contact?.idContact, telephone, civilite, actif),
                    )
                }
            }, onDismiss)
        },
    ) {
        PrestoCard(Modifier.fillMaxWidth(), PaddingValues(20.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    FormField("Civilité", civilite, { civilite = it }, Modifier.weight(0.6f), placeholder = "M., Mme")
                    FormField("Prénom et nom", nom, { nom = it }, Modifier.weight(2f))
                }
                // The mail and phone icons stand beside their fields, level with the input.
                Row(verticalAlignment = Alignment.Bottom) {
                    Box(Modifier.padding(bottom = 12.dp)) { ComposableSingletonsContactFournisseurDialog.`lambda-1`() }
                    Spacer(Modifier.width(10.dp))
                    FormField("E-mail", email, { email = it }, Modifier.weight(1f))
                }
                Row(verticalAlignment = Alignment.Bottom) {
                    Box(Modifier.padding(bottom = 12.dp)) { ComposableSingletonsContactFournisseurDialog.`lambda-2`() }
                    Spacer(Modifier.width(10.dp))
                    FormField("Téléphone", telephone, { telephone = it }, Modifier.weight(1f))
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(actif, { actif = it })
                    Text("Contact actif", color = textDark, fontSize = 13.sp)
                }
            }
        }
    }
}

/** Confirmation de la suppression d'un contact du fournisseur. */
@Composable
fun SuppressionContactDialog(contact: ContactMail, onSaved: () -> Unit, onDismiss: () -> Unit) {
    var enCours by remember { mutableStateOf(false) }
    var erreur by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    DialogShell(
        title = "Supprimer le contact",
        subtitle = contact.nomAvecCivilite.ifBlank { contact.email },
        icon = AppIcons.trash,
        onDismiss = onDismiss,
        maxWidth = 480.dp,
        footer = {
            Text(erreur ?: "", Modifier.weight(1f), color = danger, fontSize = 13.sp)
            SoftButton("Annuler", onDismiss, color = textSecondary, bg = surfaceSoft)
            SoftButton(if (enCours) "Suppression…" else "Supprimer", {
                val id = contact.idContact
                if (!enCours && id != null) scope.envoyer({ enCours = it }, { erreur = it }, onSaved, onDismiss) {
                    CcpuApi.supprimerContactFournisseur(Session.utilisateur?.login.orEmpty(), id)
                }
            }, icon = AppIcons.trash, color = danger, bg = dangerSoft)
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
