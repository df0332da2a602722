/*
 * Stand-in of the Expéditions screen, which lives in another module of the maker (package
 * com.quaneza.expexpress) that is not here: a plain panel for the EXPEDITIONS tab where the user
 * writes a MailSortant (recipients, copies, subject, text) and sends it from their Gmail through
 * the program's envoyerMail. Opening it marks a pending geodisexpress link as handled.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.LiensExpeditions
import com.quaneza.atelierpresto.envoyerMail
import com.quaneza.atelierpresto.model.Utilisateur
import com.quaneza.atelierpresto.rememberGmailAuth
import com.quaneza.atelierpresto.ui.AppIcons
import com.quaneza.atelierpresto.ui.FormField
import com.quaneza.atelierpresto.ui.FormSection
import com.quaneza.atelierpresto.ui.GradientButton
import com.quaneza.atelierpresto.ui.ScreenHeader
import com.quaneza.atelierpresto.ui.danger
import com.quaneza.atelierpresto.ui.statusConformeText
import com.quaneza.expexpress.data.MailSortant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

private fun adresses(texte: String) = texte.split(',', ';').map { it.trim() }.filter { it.isNotEmpty() }

@Composable
fun ExpeditionsScreen(utilisateur: Utilisateur) {
    val auth = rememberGmailAuth()
    val scope = rememberCoroutineScope()
    var destinataires by remember { mutableStateOf("") }
    var copies by remember { mutableStateOf("") }
    var objet by remember { mutableStateOf("") }
    var texte by remember { mutableStateOf("") }
    var enCours by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var echec by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { LiensExpeditions.traitee() }

    fun envoyer() {
        if (enCours) return
        if (adresses(destinataires).isEmpty()) {
            echec = true
            message = "Indiquez au moins un destinataire."
            return
        }
        enCours = true
        message = null
        scope.launch {
            try {
                envoyerMail(MailSortant(adresses(destinataires), adresses(copies), objet.trim(), texte), auth, utilisateur)
                echec = false
                message = "Mail envoyé à ${adresses(destinataires).joinToString(", ")}."
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                echec = true
                message = e.message ?: "Envoi impossible."
            } finally {
                enCours = false
            }
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 32.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        ScreenHeader("Expéditions", "Remplaçant de l'écran du module Expéditions · un mail envoyé depuis votre Gmail", AppIcons.send)
        FormSection("Nouveau mail", AppIcons.mail, modifier = Modifier.widthIn(max = 900.dp)) {
            FormField("Destinataires", destinataires, { destinataires = it }, Modifier.fillMaxWidth(),
                placeholder = "adresse@exemple.fr, …", isObligatoire = true)
            FormField("Copies", copies, { copies = it }, Modifier.fillMaxWidth())
            FormField("Objet", objet, { objet = it }, Modifier.fillMaxWidth())
            FormField("Message", texte, { texte = it }, Modifier.fillMaxWidth(), singleLine = false)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(message ?: "", Modifier.weight(1f), color = if (echec) danger else statusConformeText, fontSize = 13.sp)
                GradientButton(if (enCours) "Envoi…" else "Envoyer", ::envoyer, icon = AppIcons.send)
            }
        }
    }
}
