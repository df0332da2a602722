/*
 * The Admin tab: the workshop's user accounts, for an administrator. VerrouAdmin asks for the
 * administrator's password again and has the server check it (valider) before anything shows;
 * every later call carries that AccesAdmin. GestionUtilisateurs lists the accounts (rows by
 * GestionUtilisateursItemContent), opens UtilisateurFormDialog to create or change one
 * (enregistrer), and asks before deleting one.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.model.AccesAdmin
import com.quaneza.atelierpresto.model.Utilisateur
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows the password lock until an AccesAdmin is obtained, then the account management with that
 * access. The access is kept only in this composition's state.
 */
@Composable
fun AdminScreen(utilisateur: Utilisateur) {
    // Keyed on the login, so a different signed-in user starts locked again and must type a
    // password. The same user stays unlocked across recompositions.
    var acces by remember(utilisateur.login) { mutableStateOf<AccesAdmin?>(null) }
    // Copied to a local val because a delegated var cannot be smart-cast from AccesAdmin? to
    // AccesAdmin.
    val deverrouille = acces
    // The lock's callback stores the verified access, which recomposes this function into the
    // management branch.
    if (deverrouille == null) VerrouAdmin(utilisateur) { acces = it } else GestionUtilisateurs(utilisateur, deverrouille)
}

/** Même compte : même login, aux espaces et à la casse près. */
internal fun memeCompte(a: Utilisateur, b: Utilisateur): Boolean = a.login.trim().equals(b.login.trim(), ignoreCase = true)

/** Fait vérifier le mot de passe administrateur par le serveur, puis ouvre la gestion avec cet accès. */
internal fun valider(
    scope: CoroutineScope,
    enCours: MutableState<Boolean>,
    motDePasse: MutableState<String>,
    erreur: MutableState<String?>,
    admin: Utilisateur,
    onDeverrouille: (AccesAdmin) -> Unit,
) {
    // Ignores a second submit while a check is running, so the Done key and the button cannot
    // start two parallel calls.
    if (enCours.value) return
    // Only an empty string is refused locally; a password made only of spaces still goes to the
    // server.
    if (motDePasse.value.isEmpty()) {
        erreur.value = "Saisissez votre mot de passe."
        return
    }
    // Pairs the administrator's own login with the typed password. It is built before the launch,
    // so the coroutine uses the value typed at submit time.
    val acces = AccesAdmin(admin.login, motDePasse.value)
    // Set before the launch so that the guard above already holds and the button can switch its
    // label at once.
    enCours.value = true
    erreur.value = null
    scope.launch {
        try {
            // Le serveur contrôle l'accès administrateur à chaque appel : la liste des comptes sert de vérification.
            CcpuApi.listeUtilisateurs(acces)
            // Reached only when the listing returned without throwing; any failure skips it, and
            // the screen stays locked.
            onDeverrouille(acces)
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than shown as a refusal, for instance when the lock
            // leaves the composition and its scope is cancelled.
            throw e
        } catch (e: Exception) {
            // The exception's message appears under the password field; a failure without a
            // message falls back to a generic refusal.
            erreur.value = e.message ?: "Accès refusé."
        } finally {
            // Runs on success, failure and cancellation alike, so the lock never stays stuck in
            // the checking state.
            enCours.value = false
        }
    }
}

/** Crée ou modifie le compte [saisie] ; sans mot de passe saisi, une modification garde l'ancien. */
internal fun enregistrer(
    formulaireValide: Boolean,
    scope: CoroutineScope,
    tentative: MutableState<Boolean>,
    enCours: MutableState<Boolean>,
    erreur: MutableState<String?>,
    ajout: Boolean,
    acces: AccesAdmin,
    saisie: Utilisateur,
    onEnregistre: (Utilisateur) -> Unit,
    onDismiss: () -> Unit,
    motDePasse: MutableState<String>,
) {
    // Set before the validity check, so the first click turns on the "Obligatoire" messages that
    // obligatoire reads, even when the form is invalid.
    tentative.value = true
    // An invalid form or a save already running stops here with no server call.
    if (!formulaireValide || enCours.value) return
    enCours.value = true
    erreur.value = null
    scope.launch {
        try {
            // Creation sends the typed password as it is. Modification turns a blank entry into
            // null, so "   " counts as no new password.
            if (ajout) CcpuApi.ajouterUtilisateur(acces, saisie, motDePasse.value)
            else CcpuApi.modifierUtilisateur(acces, saisie, motDePasse.value.ifBlank { null })
            // Called only after the server call succeeded. In GestionUtilisateurs it bumps the
            // reload counter; onDismiss then closes the form.
            onEnregistre(saisie)
            onDismiss()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // On failure the dialog stays open with its input and shows this message in the
            // footer.
            erreur.value = e.message ?: "Enregistrement impossible."
        } finally {
            // Cleared in every outcome, so the footer button leaves "Enregistrement…" and can be
            // pressed again.
            enCours.value = false
        }
    }
}

/**
 * Password form that unlocks administration. All its state is local and is lost when the lock
 * leaves the composition.
 */
@Composable
private fun VerrouAdmin(admin: Utilisateur, onDeverrouille: (AccesAdmin) -> Unit) {
    // Bound to this composable, so leaving the screen cancels a check still in flight.
    val scope = rememberCoroutineScope()
    // Passed as MutableState holders rather than delegated vars, so the submit action can write
    // them from its coroutine.
    val enCours = remember { mutableStateOf(false) }
    val motDePasse = remember { mutableStateOf("") }
    val erreur = remember { mutableStateOf<String?>(null) }
    // Remembered once, so the same action object holds the state holders created above for the
    // whole life of this lock.
    val valider = remember { AdminScreenVerrouAdminValider(scope, enCours, motDePasse, erreur, admin, onDeverrouille) }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        PrestoCard(Modifier.width(420.dp), padding = PaddingValues(28.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    GradientTile(AppIcons.person, tileSize = 44.dp)
                    Column(Modifier.padding(start = 14.dp)) {
                        Text("Administration", style = MaterialTheme.typography.headlineMedium, color = ink)
                        Text("Confirmez votre mot de passe pour gérer les comptes", color = textSecondary, fontSize = 13.sp)
                    }
                }
                // Typing clears the previous refusal. The keyboard's Done key calls the same
                // action as the button.
                FormField("Mot de passe", motDePasse.value, { motDePasse.value = it; erreur.value = null }, Modifier.fillMaxWidth(),
                    error = erreur.value, visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done), keyboardActions = KeyboardActions(onDone = { valider() }))
                // The label reads "Vérification…" while enCours is true; the button itself stays
                // clickable.
                GradientButton(if (enCours.value) "Vérification…" else "Déverrouiller", valider, Modifier.fillMaxWidth(), icon = AppIcons.check)
            }
        }
    }
}

/**
 * Lists the accounts and hosts the edit and delete dialogs. Every reload goes through one counter,
 * chargements.
 */
@Composable
private fun GestionUtilisateurs(admin: Utilisateur, acces: AccesAdmin) {
    val scope = rememberCoroutineScope()
    // null means nothing has loaded yet and shows the loading state; a list, even an empty one,
    // shows the card.
    var utilisateurs by remember { mutableStateOf<List<Utilisateur>?>(null) }
    var erreur by remember { mutableStateOf<String?>(null) }
    // Each increment restarts the LaunchedEffect below. Retry, a saved form and a confirmed delete
    // all bump it; for example, 0 → 1 reloads once.
    var chargements by remember { mutableStateOf(0) }
    val aModifier = remember { mutableStateOf<Utilisateur?>(null) }
    val formulaireOuvert = remember { mutableStateOf(false) }
    val aSupprimer = remember { mutableStateOf<Utilisateur?>(null) }
    var erreurSuppression by remember { mutableStateOf<String?>(null) }
    // Runs on first composition and again on each change of chargements. A new run cancels one
    // still in progress.
    LaunchedEffect(chargements) {
        try {
            // On success the error is cleared. On failure the old list is kept but hidden, because
            // the error branch is tested first below.
            utilisateurs = CcpuApi.listeUtilisateurs(acces)
            erreur = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            erreur = e.message ?: "Liste des comptes indisponible."
        }
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 32.dp, vertical = 24.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        ScreenHeader("Utilisateurs", "Comptes de l'atelier et leurs droits", AppIcons.person) {
            GradientButton("Nouvel utilisateur", { aModifier.value = null; formulaireOuvert.value = true }, icon = AppIcons.plus)
        }
        val liste = utilisateurs
        val echec = erreur
        // Order matters: an error wins over a loaded list, and a null list means loading is still
        // going on.
        when {
            echec != null -> ErrorState("Comptes indisponibles", echec) { chargements++ }
            liste == null -> LoadingState("Chargement des comptes…")
            else -> PrestoCard(Modifier.fillMaxWidth().weight(1f), padding = PaddingValues(0.dp)) {
                val contenu = GestionUtilisateursItemContent(liste, admin, aModifier, formulaireOuvert, aSupprimer)
                LazyColumn {
                    items(liste.size, GestionUtilisateursItemKey({ (it as Utilisateur).login }, liste),
                        GestionUtilisateursContentType(GestionUtilisateursDefaultKey, liste)) { contenu.invoke(this, it) }
                }
            }
        }
    }
    // The dialog is composed only while it is open, so its remembered input starts fresh each time
    // it opens.
    if (formulaireOuvert.value) {
        // The saved account is ignored; the callback only bumps the counter so the list is fetched
        // again.
        UtilisateurFormDialog(aModifier.value, acces, { chargements++ }) { formulaireOuvert.value = false }
    }
    // A non-null account to delete opens the confirmation. Dismissing it clears both that account
    // and the last error.
    aSupprimer.value?.let { u ->
        AlertDialog(
            onDismissRequest = { aSupprimer.value = null; erreurSuppression = null },
            containerColor = surfaceCard,
            title = { Text("Supprimer le compte ?") },
            text = {
                Column {
                    Text("Le compte ${u.login} (${u.nomComplet}) sera supprimé.")
                    // The error of a failed delete appears inside the dialog, which stays open for
                    // another try.
                    erreurSuppression?.let { Text(it, color = danger, fontSize = 13.sp) }
                }
            },
            confirmButton = {
                TextButton({
                    // Launched in the screen's scope, so the delete keeps running if the dialog is
                    // dismissed, but stops if the screen leaves.
                    scope.launch {
                        try {
                            CcpuApi.supprimerUtilisateur(acces, u.login)
                            // Only after a successful delete: close the dialog, clear the error
                            // and reload the list.
                            aSupprimer.value = null
                            erreurSuppression = null
                            chargements++
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            erreurSuppression = e.message ?: "Suppression impossible."
                        }
                    }
                }) { Text("Supprimer", color = danger, fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton({ aSupprimer.value = null; erreurSuppression = null }) { Text("Annuler") } },
        )
    }
}

/** Une ligne de la liste des comptes : nom, login, droits ; on ne supprime pas son propre compte. */
@Composable
internal fun LigneUtilisateur(u: Utilisateur, estMoi: Boolean, onModifier: () -> Unit, onSupprimer: () -> Unit) {
    // Clicking anywhere on the row opens the edit form, the same as the pencil button.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onModifier).padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        IconTile(AppIcons.user, if (u.actif) primary else textMuted, if (u.actif) primarySoft else surfaceSoft)
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(u.nomComplet, color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                if (estMoi) Pill("Vous", compact = true)
            }
            // Blank parts are dropped before joining. Login "jdupont", a blank email and fonction
            // "Chef" give "jdupont · Chef".
            Text(listOf(u.login, u.email, u.fonction).filter { it.isNotBlank() }.joinToString(" · "), color = textSecondary, fontSize = 12.sp)
        }
        // One teal pill for each right that is set, in the fixed order of droits.
        droits(u).forEach { Pill(it.first, teal, tealSoft, compact = true) }
        if (!u.actif) Pill("Désactivé", danger, dangerSoft, compact = true)
        RoundIconButton(AppIcons.edit, onModifier, "Modifier")
        // There is no delete button on one's own row, so the signed-in administrator cannot delete
        // that account from this list.
        if (!estMoi) RoundIconButton(AppIcons.trash, onSupprimer, "Supprimer ${u.login}", tint = danger, bg = dangerSoft)
    }
}

/** Les droits cochés d'un compte, avec leur libellé. */
private fun droits(u: Utilisateur) = listOf(
    "Administrateur" to u.administrateur, "Rédacteur" to u.redacteur, "Vérificateur" to u.verificateur,
    "Approbateur" to u.approbateur, "Modification" to u.droitModif,
).filter { it.second }

/**
 * Creation or edit form for one account; which one depends on whether existant is null.
 */
@Composable
private fun UtilisateurFormDialog(existant: Utilisateur?, acces: AccesAdmin, onEnregistre: (Utilisateur) -> Unit, onDismiss: () -> Unit) {
    val ajout = existant == null
    val scope = rememberCoroutineScope()
    val tentative = remember { mutableStateOf(false) }
    val enCours = remember { mutableStateOf(false) }
    val erreur = remember { mutableStateOf<String?>(null) }
    val motDePasse = remember { mutableStateOf("") }
    // Seeded once, from existant or from an empty login. Each later edit replaces it with a new
    // copy.
    var saisie by remember { mutableStateOf(existant ?: Utilisateur(login = "")) }
    val loginManquant = saisie.login.isBlank()
    // A password is required only when creating; editing accepts an empty one.
    val motDePasseManquant = ajout && motDePasse.value.isBlank()
    val formulaireValide = !loginManquant && !motDePasseManquant
    // Rebuilt on every recomposition, so it sees the current input. The login is trimmed here: "
    // jdupont " is sent as "jdupont", while the field keeps the spaces.
    val enregistrer = AdminScreenUtilisateurFormDialogEnregistrer(formulaireValide, scope, tentative, enCours, erreur, ajout, acces,
        saisie.copy(login = saisie.login.trim()), onEnregistre, onDismiss, motDePasse)
    // These messages stay hidden until the first save attempt sets tentative.
    fun obligatoire(manque: Boolean) = if (tentative.value && manque) "Obligatoire" else null
    DialogShell(
        title = if (ajout) "Nouvel utilisateur" else existant.nomComplet,
        subtitle = if (ajout) "Compte de l'atelier" else "Compte ${existant.login}",
        icon = AppIcons.person,
        onDismiss = onDismiss,
        maxWidth = 680.dp,
        footer = {
            PiedFormulaire(erreur.value, if (enCours.value) "Enregistrement…" else if (ajout) "Créer" else "Enregistrer", enregistrer, onDismiss)
        },
    ) {
        FormRow {
            // Read-only when editing. Validity uses isBlank on the untrimmed value, so a login
            // made only of spaces counts as missing.
            FormField("Identifiant", saisie.login, { saisie = saisie.copy(login = it) }, Modifier.weight(1f),
                readOnly = !ajout, isObligatoire = true, error = obligatoire(loginManquant))
            FormField(if (ajout) "Mot de passe" else "Nouveau mot de passe", motDePasse.value, { motDePasse.value = it }, Modifier.weight(1f),
                placeholder = if (ajout) null else "Inchangé si vide", isObligatoire = ajout, error = obligatoire(motDePasseManquant),
                visualTransformation = PasswordVisualTransformation())
        }
        FormRow {
            FormField("Prénom", saisie.prenom, { saisie = saisie.copy(prenom = it) }, Modifier.weight(1f))
            FormField("Nom", saisie.nom, { saisie = saisie.copy(nom = it) }, Modifier.weight(1f))
        }
        FormRow {
            FormField("E-mail", saisie.email, { saisie = saisie.copy(email = it) }, Modifier.weight(1f))
            FormField("Fonction", saisie.fonction, { saisie = saisie.copy(fonction = it) }, Modifier.weight(1f))
        }
        // FlowRow wraps the boxes onto more lines when space runs out. The administrator right has
        // no box here, so an edited account keeps the value copied from existant.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            Droit("Rédacteur", saisie.redacteur) { saisie = saisie.copy(redacteur = it) }
            Droit("Vérificateur", saisie.verificateur) { saisie = saisie.copy(verificateur = it) }
            Droit("Approbateur", saisie.approbateur) { saisie = saisie.copy(approbateur = it) }
            Droit("Droit de modification", saisie.droitModif) { saisie = saisie.copy(droitModif = it) }
            Droit("Actif", saisie.actif) { saisie = saisie.copy(actif = it) }
        }
    }
}

/**
 * Only the checkbox toggles; the label beside it is plain text and does not react to clicks.
 */
@Composable
private fun Droit(libelle: String, coche: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(coche, onChange)
        Text(libelle, color = textDark, fontSize = 13.sp)
    }
}
