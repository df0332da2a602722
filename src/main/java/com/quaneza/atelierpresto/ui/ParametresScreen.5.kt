/*
 * Renders the body of the Gmail settings card from seven MutableState holders supplied by the
 * caller. It reads the loading flag, the error, the credentials and the code, but writes only the
 * refresh counter and the unlocked flag itself. A reload is requested only by incrementing
 * actualisationsEtat, so whatever observes that counter must do the fetch. Each of the three
 * credential rows goes through LigneIdentifiant, which reveals the value only while unlocked. Code
 * edits, the Done key and the Afficher button are handled by helper functions that receive the
 * relevant state holders rather than by logic in this file.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.IdentifiantsGoogle

/**
 * Contenu de la carte « Messagerie Gmail » des paramètres : les identifiants Google, masqués
 * tant que le code de sécurité n'a pas été saisi. CarteMessagerieGmail charge les identifiants.
 */
@Composable
internal fun ColumnScope.ContenuCarteMessagerieGmail(
    chargementEtat: MutableState<Boolean>,
    actualisationsEtat: MutableState<Int>,
    deverrouilleEtat: MutableState<Boolean>,
    erreurEtat: MutableState<String?>,
    idsEtat: MutableState<IdentifiantsGoogle?>,
    codeEtat: MutableState<String>,
    erreurCodeEtat: MutableState<String?>,
) {
    // Reading through `by` makes this composable recompose when any of these states changes; only
    // actualisations and deverrouille are var because they are the only ones assigned here.
    val chargement by chargementEtat
    var actualisations by actualisationsEtat
    var deverrouille by deverrouilleEtat
    val erreur by erreurEtat
    val ids by idsEtat
    val code by codeEtat
    val erreurCode by erreurCodeEtat

    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconTile(AppIcons.mail, primary, primarySoft, 36.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("Messagerie Gmail", color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(
                    "Identifiants OAuth Google de l'envoi des bons de commande · fournis par gestion.example",
                    color = textSecondary,
                    fontSize = 12.sp,
                )
            }
            // While loading, the label switches and the click does nothing, so a click during a
            // load cannot push the counter up again; one click when idle takes it from 3 to 4, for
            // example.
            SoftButton(
                if (chargement) "Chargement…" else "Actualiser",
                { if (!chargement) actualisations += 1 },
                icon = AppIcons.reset,
                color = textSecondary,
                fond = surfaceSoft,
                height = 34.dp,
            )
            // Masquer appears only when unlocked; setting the flag to false masks the rows again
            // and, when ids is non-null, brings back the code form.
            if (deverrouille) {
                Spacer(Modifier.width(8.dp))
                SoftButton(
                    "Masquer",
                    { deverrouille = false },
                    icon = AppIcons.close,
                    color = textSecondary,
                    fond = surfaceSoft,
                    height = 34.dp,
                )
            }
        }
        Spacer(Modifier.height(16.dp))
        // The error banner is shown only for a non-null message, followed by a gap so it does not
        // touch the rows.
        erreur?.let {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(dangerSoft)
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(AppIcons.alert, null, Modifier.size(16.dp), tint = danger)
                Spacer(Modifier.width(8.dp))
                Text(it, color = danger, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(12.dp))
        }
        // Each value is null while ids is null, so before any load every row shows the dash
        // instead of the mask.
        val lignes = listOf(
            "ID client bureau (Windows / macOS)" to ids?.clientIdBureau,
            "Secret client bureau" to ids?.clientSecretBureau,
            "ID client web" to ids?.clientIdWeb,
        )
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            for ((libelle, valeur) in lignes) {
                LigneIdentifiant(libelle, valeur, deverrouille)
            }
        }
        // Un code de sécurité déverrouille l'affichage des identifiants.
        if (!deverrouille && ids != null) {
            // The code form appears only while locked and once credentials exist, because
            // unlocking would reveal nothing before a load.
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each keystroke goes through carteMessagerieGmailCodeChange with the code and
                // error states, and the Done key calls carteMessagerieGmailDone with the same
                // states plus the keyboard action scope.
                FormField(
                    "Code de sécurité", code, { carteMessagerieGmailCodeChange(codeEtat, erreurCodeEtat, it) },
                    Modifier.width(200.dp),
                    placeholder = "••••",
                    error = erreurCode,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { carteMessagerieGmailDone(codeEtat, deverrouilleEtat, erreurCodeEtat, this) }),
                    visualTransformation = PasswordVisualTransformation(),
                )
                Column { // décalé pour s'aligner sur le champ, l'erreur s'affiche dessous sans le bousculer
                // The button gets its handler from deverrouillerAction, built from the same three
                // states the Done key uses. With the Row aligned to Bottom, the 19dp spacer added
                // when an error shows lifts the button level with the input instead of the error
                // line.
                GradientButton("Afficher", deverrouillerAction(codeEtat, deverrouilleEtat, erreurCodeEtat), icon = AppIcons.eye, height = 42.dp)
                if (erreurCode != null) Spacer(Modifier.height(19.dp))
                } // fin Column de décalage
            }
        }
        Spacer(Modifier.height(12.dp))
        Text(
            "Les identifiants se modifient sur gestion.example. Android n'en utilise pas : le client « Android » du projet Google est reconnu par le nom de paquet et l'empreinte SHA-1.",
            color = textMuted,
            fontSize = 12.sp,
        )
    }
}
/** Texte qui tient lieu d'un identifiant masqué. */
private const val MASQUE = "••••••••"

/**
 * Picks one of three displays: the real value as selectable text when present and afficher is
 * true, a dash when the value is null or empty, and otherwise the fixed mask.
 */
@Composable
private fun LigneIdentifiant(libelle: String, valeur: String?, afficher: Boolean) {
    Column {
        Text(libelle, color = textMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        // Revele l'identifiant complet une fois deverrouille.
        if (valeur != null && afficher) {
            // SelectionContainer lets the revealed value be selected and copied.
            SelectionContainer {
                Text(
                    valeur,
                    color = ink,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                )
            }
        } else {
            // The mask always has the same eight characters, so a masked row does not show how
            // long the real value is.
            Text(
                if (valeur.isNullOrEmpty()) "—" else MASQUE,
                color = ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}
