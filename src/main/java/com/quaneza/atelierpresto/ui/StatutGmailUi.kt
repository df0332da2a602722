/*
 * Shows the Gmail authorization state as a clickable indicator and drives the dialog that connects
 * or forgets the account. IndicateurGmail reads the current login and StatutGmail.autorise, then
 * draws either a compact icon or a full row. It holds the fenetre flag that opens
 * FenetreConnexionGmail, and the dialog closes by clearing that flag through onFermer. The
 * automatic offer and the dialog share one GmailAuth instance. The module-level connexionProposee
 * set limits the automatic opening to once per login for the life of the process.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaneza.atelierpresto.GmailAuth
import com.quaneza.atelierpresto.StatutGmail
import com.quaneza.atelierpresto.data.Session
import com.quaneza.atelierpresto.rememberGmailAuth

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Indicateur d'état de la connexion Gmail de l'utilisateur : un point coloré
 * (vert = autorisé, ambre = non) et, en mode étendu, le libellé.
 *
 * Cliquer sur l'indicateur ouvre une fenêtre qui permet de connecter le compte Gmail,
 * avec un indicateur d'activité pendant la connexion. Une fois autorisé, la fenêtre
 * peut proposer d'oublier la connexion sur cet appareil.
 */
@Composable
fun IndicateurGmail(compact: Boolean) {
    val auth = rememberGmailAuth()
    // Without a logged-in user nothing is drawn at all. The login also keys the effect below, so
    // switching profile reruns the check.
    val login = Session.utilisateur?.login ?: return
    var fenetre by remember { mutableStateOf(false) }
    // Propose la connexion d'elle-même une seule fois par profil, si Gmail n'est pas
    // autorisé et que la connexion peut être conservée.
    LaunchedEffect(login) {
        // A failing check counts as not authorized, so an error leads to the offer instead of
        // hiding it.
        val deja = runCatching { auth.estAutorise() }.getOrNull() ?: false
        // Short-circuiting makes the add run last, so a login is recorded only when the window is
        // actually opened. A profile skipped because it was already authorized, or because the
        // connection cannot be kept, can still be offered later. add returns false for a login
        // already in the set, for example when switching back to a profile seen earlier.
        if (!deja && auth.connexionDurable && connexionProposee.add(login)) {
            fenetre = true
        }
    }
    // Colour and label follow StatutGmail rather than the estAutorise result above, and the dialog
    // receives this same value.
    val autorise = StatutGmail.autorise
    val couleur = if (autorise) mint else amber
    val libelle = if (autorise) "Gmail connecté" else "Gmail non connecté"
    if (compact) {
        Box(
            Modifier.size(52.dp).clip(RoundedCornerShape(14.dp)).clickable { fenetre = true },
            contentAlignment = Alignment.Center
        ) {
            // In compact mode the icon's description carries the status label, since no text is
            // shown.
            Icon(AppIcons.mail, contentDescription = libelle, modifier = Modifier.size(20.dp),
                tint = Color.White.copy(alpha = 0.75f))
            // The dot's centre is pushed 9 dp right and 8 dp up from the box centre. That places
            // it near the top-right corner of the 20 dp icon, overlapping its edge.
            Box(
                Modifier.offset(x = 9.dp, y = (-8).dp)
                    .size(9.dp).clip(CircleShape).background(couleur)
            )
        }
    } else {
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                .clickable { fenetre = true }
                .padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(couleur))
            Spacer(Modifier.width(8.dp))
            // There is no description here because the Text beside it already carries the label.
            Icon(AppIcons.mail, contentDescription = null, modifier = Modifier.size(14.dp),
                tint = Color.White.copy(alpha = 0.6f))
            Spacer(Modifier.width(6.dp))
            // When not authorized, the label gains a call to action and is drawn brighter and
            // semibold, for example "Gmail non connecté · connecter" at 0.85 alpha.
            Text(
                if (autorise) libelle else "$libelle · connecter",
                fontSize = 11.sp,
                color = Color.White.copy(alpha = if (autorise) 0.6f else 0.85f),
                fontWeight = if (autorise) FontWeight.Normal else FontWeight.SemiBold
            )
        }
    }
    // The dialog stays composed only while fenetre is true. Closing it through onFermer removes
    // it, which also cancels its remembered coroutine scope.
    if (fenetre) {
        FenetreConnexionGmail(
            auth = auth,
            autorise = autorise,
            onFermer = { fenetre = false }
        )
    }
}

@Composable
private fun FenetreConnexionGmail(auth: GmailAuth, autorise: Boolean, onFermer: () -> Unit) {
    val portee = rememberCoroutineScope()
    var enCours by remember { mutableStateOf(false) }
    var erreur by remember { mutableStateOf<String?>(null) }
    // Le nom d'affichage du profil, pour expliquer à quel compte sera rattachée l'autorisation.
    val nom = Session.utilisateur?.nomComplet ?: ""

    // Runs a connect or forget action. It marks the dialog busy, clears the previous error, and
    // closes the dialog only if the action returns normally. On failure the dialog stays open and
    // shows the exception message, or a fallback text when the message is null.
    fun agir(action: suspend () -> Unit) {
        enCours = true
        erreur = null
        portee.launch {
            try {
                action()
                onFermer()
            } catch (e: CancellationException) {
                // Cancellation, such as when the dialog leaves composition and its scope is
                // cancelled, is passed on rather than shown as an error. The finally block still
                // clears enCours.
                throw e
            } catch (e: Throwable) {
                erreur = e.message ?: "Connexion Gmail impossible."
            } finally {
                enCours = false
            }
        }
    }

    // While an action runs, tapping outside or pressing back does not close the dialog, so its
    // scope stays alive until the action ends.
    AlertDialog(
        onDismissRequest = { if (!enCours) onFermer() },
        containerColor = surfaceCard,
        title = { Text(if (autorise) "Gmail connecté" else "Connecter votre compte Gmail") },
        text = {
            Column {
                Text(
                    if (autorise) "Les mails envoyés par $nom partent de son compte Gmail, " +
                        "autorisé sur cet appareil."
                    else
                        "Pour envoyer les bons de commande et les demandes de prix, $nom doit " +
                            "autoriser l'application à envoyer des mails depuis son compte Gmail. " +
                            "Choisissez bien votre propre compte Google : l'autorisation est " +
                            "mémorisée pour vous seul sur cet appareil."
                )
                // This row is visible for the whole run of agir, from launch until the finally
                // block.
                if (enCours) {
                    Spacer(Modifier.height(14.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(
                            Modifier.size(18.dp), strokeWidth = 2.dp, color = primary
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(
                            "Terminez la connexion dans la fenêtre Google…",
                            color = textSecondary, fontSize = 13.sp
                        )
                    }
                }
                erreur?.let {
                    Spacer(Modifier.height(12.dp))
                    Text(it, color = danger, fontSize = 13.sp)
                }
            }
        },
        confirmButton = {
            if (autorise) {
                TextButton(onClick = onFermer) { Text("OK") }
            } else {
                // Connect and Plus tard are disabled together while busy, so a second connection
                // cannot be launched on top of the first.
                TextButton(onClick = { agir { auth.jeton() } }, enabled = !enCours) {
                    Text("Je me connecte à Gmail")
                }
            }
        },
        dismissButton = {
            if (autorise && auth.peutOublier) {
                // Forget appears only when authorized and the GmailAuth allows it. When authorized
                // but forgetting is not allowed, the dialog has no dismiss button, only OK.
                TextButton(onClick = { agir { auth.oublier() } }, enabled = !enCours) {
                    Text("Oublier")
                }
            } else if (!autorise) {
                TextButton(onClick = onFermer, enabled = !enCours) { Text("Plus tard") }
            }
        }
    )
}

/**
 * Profils à qui la connexion a déjà été proposée : la fenêtre ne s'ouvre d'elle-même
 * qu'une fois par profil tant que l'application tourne.
 */
private val connexionProposee = mutableSetOf<String>()
