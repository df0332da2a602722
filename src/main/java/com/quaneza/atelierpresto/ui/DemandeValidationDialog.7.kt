/*
 * Shows the dialog where a user picks who should check or approve a supplier order, and can
 * approve it directly themselves. Two keyed effects load data into remembered state. The first
 * loads the possible validators for the action's role, and the second loads price quotes, but only
 * for verification. Each effect is rerun by bumping its counter. The chosen validator, search text
 * and comment live in remembered state. Direct approval runs in the composable's coroutine scope.
 * It first records the order as verified, then approves it, and reports each step through the
 * callbacks.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaneza.atelierpresto.GmailAuth
import com.quaneza.atelierpresto.model.ActionCommande
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.Utilisateur
import com.quaneza.atelierpresto.model.Valideur

import kotlinx.coroutines.launch

@Composable
fun DemandeValidationDialog(
    commande: CommandeFournisseur,
    action: ActionCommande,
    commandeServeur: Boolean,
    utilisateur: Utilisateur,
    dernierEmail: String,
    emailRedacteur: String,
    droitApprouver: Boolean,
    gmail: GmailAuth,
    onApprouvee: () -> Unit,
    onVerifieeParSoi: () -> Unit,
    onTerminee: () -> Unit,
) {
    val role = action.role(conjugue = false)
    val verification = action == ActionCommande.VERIFIER

    val numero = commande.numeroCommande.trim()
    // Direct approval needs three things: the approve right, an action other than requesting
    // validation, and an order number that is not blank after trimming. A number of "   " trims to
    // empty, so the direct block is hidden.
    val approbationDirecte = droitApprouver &&
        action != ActionCommande.DEMANDER_VALIDATION &&
        numero.isNotEmpty()

    // Retry counter: it is a key of the effect below, so incrementing it relaunches the validator
    // load.
    var chargements by remember { mutableStateOf(0) }
    var etat by remember { mutableStateOf<EtatValideurs>(EtatValideurs.Chargement) }
    LaunchedEffect(role, chargements) {
        // Only falls back to the loading state when no list is shown yet, so a list already loaded
        // stays visible during a reload.
        if (etat !is EtatValideurs.Prets) etat = EtatValideurs.Chargement
        etat = runCatching {
            EtatValideurs.Prets(
                Validations.valideursPossibles(role).filter {
                    // The current user is removed from the candidates by case-insensitive email
                    // comparison, so nobody can pick themselves.
                    !it.email.equals(utilisateur.email, ignoreCase = true)
                },
            )
        }.getOrElse { EtatValideurs.Erreur(it.message ?: "Connexion impossible") }
    }

    var recherche by remember { mutableStateOf("") }
    var choisi by remember { mutableStateOf<Valideur?>(null) }
    var chargementsOffres by remember { mutableStateOf(0) }
    var offres by remember { mutableStateOf<EtatOffres>(EtatOffres.Chargement) }
    LaunchedEffect(commande.numero, verification, chargementsOffres) {
        // Quotes are fetched only for verification. Because verification is a key, the effect
        // reruns if the action changes.
        if (!verification) return@LaunchedEffect
        if (offres !is EtatOffres.Pret) offres = EtatOffres.Chargement
        offres = runCatching {
            EtatOffres.Pret(CommandesApi.offresDePrixDe(commande))
        }.getOrElse { EtatOffres.Erreur(it.message ?: "Connexion impossible") }
    }

    var commentaire by remember { mutableStateOf("") }
    var envoiEnCours by remember { mutableStateOf(false) }
    var erreurEnvoi by remember { mutableStateOf<String?>(null) }
    var directEnCours by remember { mutableStateOf(false) }
    var erreurDirect by remember { mutableStateOf<String?>(null) }
    var approuveeParSoi by remember { mutableStateOf(false) }
    // Both flags outlive a failed attempt. verifieeParSoi lets a retry skip the verification step
    // that already succeeded.
    var verifieeParSoi by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // --- actions ---------------------------------------------------------
    fun approuverDirectement() {
        scope.launch {
            // Returns at once while an approval or send is running, so repeated taps start only
            // one request.
            if (directEnCours || envoiEnCours) return@launch
            directEnCours = true
            erreurDirect = null
            erreurEnvoi = null
            runCatching {
                // La commande est d'abord marquée vérifiée, puis approuvée.
                if (!verifieeParSoi) {
                    // Orders held on the server are attested by number; the others are marked
                    // verified under the user's email.
                    if (commandeServeur) CommandesApi.attesterValidation(commande.numero)
                    else CommandesApi.marquerVerifiee(commande, utilisateur.email)
                    // Set before the approval call, so if approval then fails, the next click
                    // resumes at approval. The same flag is passed as reprise to the block.
                    verifieeParSoi = true
                    onVerifieeParSoi()
                }
                CommandesApi.approuverDirectement(
                    utilisateur,
                    commande,
                    numero,
                    emailRedacteur,
                    commentaire = commentaire.trim().ifBlank { null },
                    gmail = gmail,
                )
            }.onSuccess {
                approuveeParSoi = true
                onApprouvee()
            }.onFailure { erreurDirect = it.message ?: "Impossible d'approuver la commande." }
            directEnCours = false
            // The dialog closes only after a successful approval; on failure it stays open and
            // shows erreurDirect.
            if (approuveeParSoi) onTerminee()
        }
    }

    // --- mise en page ----------------------------------------------------
    DialogShell(onDismiss = onTerminee) {
        // --- Approbation directe ------------------------------------------
        if (approbationDirecte) {
            BlocApprobationDirecte(
                emailRedacteur = emailRedacteur,
                redacteur = commande.redacteur.ifBlank { "le rédacteur" },
                enCours = directEnCours,
                reprise = verifieeParSoi,
                erreur = erreurDirect,
                onClick = ::approuverDirectement,
            )
            Spacer(Modifier.height(18.dp))
        }

        // Titre selon l'action demandée.
        Text(
            text = when {
                action == ActionCommande.DEMANDER_VALIDATION -> "Qui doit vérifier cette commande ?"
                // When the direct-approval block is shown above, the list becomes an alternative,
                // so the title is phrased as one.
                approbationDirecte -> "Ou transmettre à un autre approbateur :"
                else -> "Qui doit approuver cette commande ?"
            },
            color = ink,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(12.dp))

        // Copied into a local val so the when branches can smart-cast it and read its fields.
        when (val e = etat) {
            EtatValideurs.Chargement -> Text(
                "Chargement des ${role}s…", color = textMuted, fontSize = 13.sp,
            )
            is EtatValideurs.Erreur -> {
                Text(
                    "Liste des ${role}s indisponible : ${e.message}",
                    color = danger, fontSize = 13.sp,
                )
                Spacer(Modifier.height(8.dp))
                SoftButton("Réessayer", { chargements++ }, icon = AppIcons.reset)
            }
            is EtatValideurs.Prets -> when {
                e.possibles.isEmpty() -> Text(
                    "Aucun autre utilisateur n'a les droits de $role.",
                    color = textMuted, fontSize = 13.sp,
                )
                else -> {
                    // Champ de recherche seulement pour les longues listes.
                    if (e.possibles.size > 8) {
                        SearchField(
                            recherche,
                            { recherche = it },
                            "Rechercher un $role",
                            Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(10.dp))
                    }
                    val filtre = recherche.trim()
                    // The query is trimmed and matched case-insensitively against name or email;
                    // an empty query keeps everyone.
                    val visibles = e.possibles.filter {
                        filtre.isEmpty() ||
                            it.nom.contains(filtre, ignoreCase = true) ||
                            it.email.contains(filtre, ignoreCase = true)
                    }
                    if (visibles.isEmpty()) {
                        Text("Aucun résultat", color = textMuted, fontSize = 13.sp)
                    } else {
                        GrilleValideurs(
                            valideurs = visibles,
                            choisi = choisi,
                            dernierEmail = dernierEmail,
                            onChoix = { choisi = if (choisi == it) null else it; erreurEnvoi = null },
                        )
                    }
                }
            }
        }

        if (verification) {
            Spacer(Modifier.height(16.dp))
            // Retrying bumps chargementsOffres, which relaunches the quotes effect.
            BlocOffresDePrix(offres, onReessayer = { chargementsOffres++ })
        }

        Spacer(Modifier.height(16.dp))
        // The comment is shared with direct approval, which sends it trimmed.
        ZoneTexte(
            label = "Commentaire (facultatif, ajouté au mail)",
            valeur = commentaire,
            onChange = { commentaire = it },
            false,
        )
    }
}
