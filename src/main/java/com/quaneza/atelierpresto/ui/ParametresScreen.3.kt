/*
 * Builds pieces of a settings screen. One composable shows one credential row. Another is a Gmail
 * credentials card that stays locked until a fixed access code is entered. Once unlocked, it loads
 * the credentials through Api and reloads them whenever a refresh counter changes. All of the
 * card's state lives in remembered variables, so locking only hides the details: loaded
 * identifiants stay in memory until the next load. A final helper adds a plate dimension and
 * clears the input only when the add is accepted.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.IdentifiantsGoogle
import com.quaneza.atelierpresto.model.DimensionsPlaques

@Composable
private fun LigneIdentifiant(libelle: String, valeur: String?, afficher: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The fixed 240dp label width keeps values aligned across stacked rows.
        Text(libelle, color = textDark, fontSize = 13.sp, modifier = Modifier.width(240.dp))
        // Null is checked first so valeur is smart-cast to String below. Empty is checked before
        // masking, so a blank password with afficher = false still shows "Non renseigné" rather
        // than the masked mint pill.
        when {
            valeur == null -> Text("—", color = textMuted, fontSize = 13.sp)
            valeur.isEmpty() -> Pill("Non renseigné", danger, dangerSoft, Modifier, true)
            !afficher -> Pill("Renseigné · ••••••", mint, mintSoft, Modifier, true)
            else -> SelectionContainer(modifier = Modifier.weight(1f)) {
                Text(valeur, color = textDark, fontSize = 13.sp)
            }
        }
    }
}

/** Vérifie le code 0503 avant de proposer les identifiants Google. */
@Composable
private fun CarteMessagerieGmail(contexte: android.content.Context) {
    var deverrouille by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    var erreurCode by remember { mutableStateOf<String?>(null) }
    var identifiants by remember { mutableStateOf<IdentifiantsGoogle?>(null) }
    var erreur by remember { mutableStateOf<String?>(null) }
    var chargement by remember { mutableStateOf(false) }
    var actualisations by remember { mutableStateOf(0) }

    fun deverrouiller() {
        // The comparison is exact: "503" or a code with spaces is rejected.
        if (code == "0503") { deverrouille = true; erreurCode = null }
        else { erreurCode = "Code incorrect" }
        // The field is emptied after every attempt, right or wrong, so a typed code never stays on
        // screen.
        code = ""
    }

    if (!deverrouille) {
        SectionCard(titre = "Adresse Gmail & mot de passe d'application") {
            Text(
                "Accès réservé à l'administration. Saisissez le code pour afficher " +
                    "les identifiants Google.",
                color = textMuted, fontSize = 13.sp
            )
            OutlinedTextField(
                value = code, onValueChange = { code = it; erreurCode = null },
                label = { Text("Code d'accès") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                isError = erreurCode != null, shape = SquircleShape,
                modifier = Modifier.fillMaxWidth()
            )
            erreurCode?.let { Text(it, color = danger, fontSize = 12.sp) }
            PrimaryButton(text = "Valider", onClick = { deverrouiller() }, modifier = Modifier.fillMaxWidth())
        }
        // Returning here keeps the LaunchedEffect below out of the composition while locked, so no
        // load starts before unlocking.
        return
    }
    // Keyed on both values. Each press of Actualiser increments actualisations and restarts the
    // load, and re-locking then unlocking starts a fresh one.
    LaunchedEffect(deverrouille, actualisations) {
        if (!deverrouille) return@LaunchedEffect
        // The old error is cleared first so a successful reload replaces a previous failure
        // message.
        chargement = true; erreur = null
        Api.chargerIdentifiantsGmail()
            .onSuccess { identifiants = it }
            .onFailure { erreur = it.message ?: "Chargement impossible" }
        chargement = false
    }
    SectionCard(titre = "Adresse Gmail & mot de passe d'application") {
        // The local copy allows a smart cast, which a delegated var cannot get.
        val ids = identifiants
        when {
            chargement -> Text("Chargement…", color = textMuted, fontSize = 13.sp)
            erreur != null -> Text(
                erreur ?: "", color = danger, fontSize = 12.sp, fontWeight = FontWeight.SemiBold
            )
            ids != null -> {
                LigneIdentifiant("Expéditeur Gmail", ids.gmailAddress, afficher = true)
                LigneIdentifiant(
                    "Mot de passe d'application", ids.gmailAppPassword, afficher = false
                )
            }
        }
        Text(
            "N'utilisez jamais votre mot de passe Gmail : seul le mot de passe " +
                "d'application (16 caractères, lettres minuscules uniquement) envoie les mails.",
            color = textMuted, fontSize = 12.sp
        )
        Row {
            SoftButton(
                text = "Actualiser",
                onClick = { actualisations++ },
                modifier = Modifier.padding(end = 8.dp)
            )
            SmallTextButton(
                text = "Verrouiller",
                onClick = { deverrouille = false },
                color = textMuted
            )
        }
    }
}

/** Ajoute la dimension saisie ; le champ n'est vidé que si elle est acceptée. */
private fun AddDimension(nouvelle: MutableState<String>, erreur: MutableState<String?>) {
    // The add returns null when the dimension is accepted and an error message otherwise. The
    // field keeps rejected text so the user can correct it.
    erreur.value = DimensionsPlaques.add(nouvelle.value)
    if (erreur.value == null) nouvelle.value = ""
}
