/*
 * Shows a modal for requesting verification or approval of a supplier order. It loads the
 * candidate recipients and, for verification requests only, the order's price-offer attachments.
 * All dialog state lives in remembered holders created here. These holders are passed by reference
 * to ActionsDemandeValidation and ContenuDemandeValidation, so writes made there show up in both.
 * Each of the two loading effects is keyed on its own counter, and incrementing that counter
 * reruns the load.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.GmailAuth
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.data.Session
import com.quaneza.atelierpresto.loadSetting
import com.quaneza.atelierpresto.model.ActionCommande
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.PieceJointe
import com.quaneza.atelierpresto.model.Utilisateur
import com.quaneza.atelierpresto.model.Valideur
import com.quaneza.atelierpresto.rememberGmailAuth
import com.quaneza.atelierpresto.safePdfFileName
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

private val TEINTES_AVATAR = listOf(
    Color(0xFF2F6BFF), Color(0xFF10B981), Color(0xFFF59E0B), Color(0xFFEF4444),
    Color(0xFF8B5CF6), Color(0xFF0EA5E9), Color(0xFFEC4899), Color(0xFF14B8A6),
)

/** Type des pièces jointes de commande retenues comme offres de prix. */
private const val TYPE_OFFRE_DE_PRIX = "Offre de prix"

/**
 * Modale de demande de vérification ou d'approbation d'une commande fournisseur :
 * choix du destinataire parmi les valideurs, puis envoi de la demande.
 */
@Composable
fun DemandeValidationDialog(
    commande: CommandeFournisseur,
    action: ActionCommande,
    onTransmise: (Valideur) -> Unit,
    onDismiss: () -> Unit,
    onVerifieeParSoi: () -> Unit = {},
    onApprouvee: () -> Unit = {},
    onTerminee: () -> Unit = onDismiss,
) {
    val utilisateur = Session.utilisateur
    val scope = rememberCoroutineScope()
    val gmail = rememberGmailAuth()
    val numero = formatNumeroCommande(commande.numero)
    val role = action.roleDestinataire
    // Dernier destinataire choisi pour ce rôle par l'utilisateur connecté.
    val cleDernier = "dernier_" + role + "_" + (utilisateur?.login ?: "")
    // Trimmed and read only once per key, with a missing setting becoming an empty string, so it
    // matches stored emails that carry stray spaces.
    val dernierEmail = remember(cleDernier) { (loadSetting(cleDernier) ?: "").trim() }
    // Reload trigger: incrementing it changes the key of the validators LaunchedEffect below,
    // which cancels any running load and starts a fresh one.
    val chargements = remember { mutableStateOf(0) }
    val etat = remember { mutableStateOf<EtatValideurs>(EtatValideurs.Chargement) }
    val choisi = remember { mutableStateOf<Valideur?>(null) }
    val recherche = remember { mutableStateOf("") }
    val commentaire = remember { mutableStateOf("") }
    val envoiEnCours = remember { mutableStateOf(false) }
    val erreurEnvoi = remember { mutableStateOf<String?>(null) }
    val mailEnvoyeA = remember { mutableStateOf<Valideur?>(null) }
    val verification = action == ActionCommande.DEMANDER_VALIDATION
    // Works the same way as chargements, but restarts the price-offer load.
    val chargementsOffres = remember { mutableStateOf(0) }
    val offres = remember {
        // For actions other than a verification request, the state starts as a ready empty list,
        // so nothing ever waits for offers.
        mutableStateOf<EtatOffres>(if (verification) EtatOffres.Chargement else EtatOffres.Pretes(emptyList()))
    }
    // Requires the VERIFIER action and an approver user; a null user yields false, because null ==
    // true is false.
    val approbationDirecte = action == ActionCommande.VERIFIER && utilisateur?.approbateur == true
    val commandeServeur = commande.id.startsWith("cmd-api-")
    val emailRedacteur = commande.emailRedacteur.trim()
    val directEnCours = remember { mutableStateOf(false) }
    val erreurDirect = remember { mutableStateOf<String?>(null) }
    val verifieeParSoi = remember { mutableStateOf(false) }
    val approuveeParSoi = remember { mutableStateOf(false) }

    // Offres de prix jointes à la commande, uniquement pour une demande de vérification.
    LaunchedEffect(chargementsOffres.value) {
        if (!verification) return@LaunchedEffect
        // Resets to loading on every retrigger, so a previous error or list is not shown while the
        // new request runs.
        offres.value = EtatOffres.Chargement
        offres.value = try {
            EtatOffres.Pretes(
                CcpuApi.piecesJointesCommande(commande.numero.toLong())
                    .filter { it.type.equals(TYPE_OFFRE_DE_PRIX, ignoreCase = true) }
                    .map { PieceJointe(safePdfFileName(it.nomFichier), it.contenu) }
            )
        } catch (e: CancellationException) {
            // Rethrown so that leaving the composition or rekeying the effect cancels the
            // coroutine normally, instead of the cancellation being recorded as an offer error.
            throw e
        } catch (e: Throwable) {
            // The error text falls back from the exception message to the class simple name, then
            // to a fixed label.
            EtatOffres.Erreur(e.message ?: e::class.simpleName ?: "Erreur inconnue")
        }
    }

    // Destinataires possibles, le dernier choisi en tête.
    LaunchedEffect(chargements.value) {
        etat.value = EtatValideurs.Chargement
        etat.value = try {
            EtatValideurs.Prets(
                action.destinatairesPossibles(CcpuApi.listeValideurs(), utilisateur)
                    .sortedByDescending { it.email.equals(dernierEmail, ignoreCase = true) }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            EtatValideurs.Erreur(e.message ?: e::class.simpleName ?: "Erreur inconnue")
        }
    }

    // The title depends on the action, and the subtitle joins supplier and HT total with a middle
    // dot.
    DialogShell(
        (if (action == ActionCommande.DEMANDER_VALIDATION) "Demande de vérification" else "Demande d'approbation") +
            " · N° " + numero,
        listOf(
            commande.fournisseur,
            formatMontant(commande.totalHt, commande.devise.symbole) + " HT",
        ).joinToString(" · "),
        AppIcons.Send,
        onDismiss,
        880.dp,
        900.dp,
        footer = {
            ActionsDemandeValidation(
                role, onTerminee, onDismiss, scope, commande, action, utilisateur, numero, gmail, cleDernier,
                onTransmise, erreurEnvoi, approbationDirecte, choisi, etat, verifieeParSoi, offres, envoiEnCours,
                directEnCours, mailEnvoyeA, commentaire,
            )
        },
    ) {
        // Receives both reload counters, so the content can trigger fresh loads of validators or
        // offers.
        ContenuDemandeValidation(
            approbationDirecte, emailRedacteur, commande, onVerifieeParSoi, onApprouvee, onTerminee, utilisateur,
            scope, commandeServeur, numero, gmail, action, role, dernierEmail, verification, directEnCours,
            verifieeParSoi, erreurDirect, envoiEnCours, erreurEnvoi, approuveeParSoi, commentaire, etat, chargements,
            recherche, choisi, offres, chargementsOffres,
        )
    }
}

/**
 * Corps de la modale : bloc d'approbation directe (approbateur qui vérifie), choix du destinataire
 * parmi les valideurs chargés, offres de prix jointes (vérification seulement) et commentaire.
 */
@Composable
internal fun ColumnScope.ContenuDemandeValidation(
    approbationDirecte: Boolean,
    emailRedacteur: String,
    commande: CommandeFournisseur,
    onVerifieeParSoi: () -> Unit,
    onApprouvee: () -> Unit,
    onTerminee: () -> Unit,
    utilisateur: Utilisateur?,
    scope: CoroutineScope,
    commandeServeur: Boolean,
    numero: String,
    gmail: GmailAuth,
    action: ActionCommande,
    role: String,
    dernierEmail: String,
    verification: Boolean,
    directEnCours: MutableState<Boolean>,
    verifieeParSoi: MutableState<Boolean>,
    erreurDirect: MutableState<String?>,
    envoiEnCours: MutableState<Boolean>,
    erreurEnvoi: MutableState<String?>,
    approuveeParSoi: MutableState<Boolean>,
    commentaire: MutableState<String>,
    etat: MutableState<EtatValideurs>,
    chargements: MutableState<Int>,
    recherche: MutableState<String>,
    choisi: MutableState<Valideur?>,
    offres: MutableState<EtatOffres>,
    chargementsOffres: MutableState<Int>,
) {
    if (approbationDirecte) {
        BlocApprobationDirecte(
            emailRedacteur = emailRedacteur,
            redacteur = commande.redacteur.ifBlank { "le rédacteur" },
            enCours = directEnCours.value,
            reprise = verifieeParSoi.value,
            erreur = erreurDirect.value,
            onClick = VerifierEtApprouver(
                utilisateur, scope, directEnCours, envoiEnCours, erreurDirect, erreurEnvoi, commandeServeur, commande,
                onVerifieeParSoi, onApprouvee, emailRedacteur, numero, gmail, onTerminee, verifieeParSoi,
                approuveeParSoi, commentaire,
            ),
        )
        Spacer(Modifier.height(18.dp))
    }
    Text(
        text = when {
            action == ActionCommande.DEMANDER_VALIDATION -> "Qui doit vérifier cette commande ?"
            approbationDirecte -> "Ou transmettre à un autre approbateur :"
            else -> "Qui doit approuver cette commande ?"
        },
        color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold,
    )
    Spacer(Modifier.height(12.dp))
    when (val e = etat.value) {
        EtatValideurs.Chargement -> Text("Chargement des ${role}s…", color = textMuted, fontSize = 13.sp)
        is EtatValideurs.Erreur -> {
            Text("Liste des ${role}s indisponible : ${e.message}", color = danger, fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
            SoftButton("Réessayer", { chargements.value++ }, icon = AppIcons.reset)
        }
        is EtatValideurs.Prets -> if (e.possibles.isEmpty()) {
            Text("Aucun autre utilisateur n'a les droits de $role.", color = textMuted, fontSize = 13.sp)
        } else {
            // Champ de recherche seulement pour les longues listes.
            if (e.possibles.size > 8) {
                SearchField(recherche.value, { recherche.value = it }, "Rechercher un $role", Modifier.fillMaxWidth())
                Spacer(Modifier.height(10.dp))
            }
            val filtre = recherche.value.trim()
            val visibles = e.possibles.filter {
                filtre.isEmpty() || it.nom.contains(filtre, ignoreCase = true) || it.email.contains(filtre, ignoreCase = true)
            }
            if (visibles.isEmpty()) Text("Aucun résultat", color = textMuted, fontSize = 13.sp)
            else GrilleValideurs(visibles, choisi.value, dernierEmail) {
                choisi.value = if (choisi.value == it) null else it; erreurEnvoi.value = null
            }
        }
    }
    if (verification) {
        Spacer(Modifier.height(16.dp))
        BlocOffresDePrix(offres.value, onReessayer = { chargementsOffres.value++ })
    }
    Spacer(Modifier.height(16.dp))
    ZoneTexte("Commentaire (facultatif, ajouté au mail)", commentaire.value, { commentaire.value = it }, false)
}
