/*
 * Shows one price request in a large dialog and lets the user edit, save, cancel or attach files
 * to it, and consult, send to or convert for its suppliers. A request with an id is loaded from
 * the server; a new one is edited in place. The edited copy `d` is compared with the last loaded
 * copy `enregistree` through `empreinte`, and that comparison decides whether saving is enabled
 * and whether per-supplier actions are allowed. Saving and cancelling call `CcpuApi` in the
 * composition's coroutine scope, then `recharger` bumps `chargements`, which reruns the load
 * effect and notifies the caller. The catalogue and imputation lists load in their own effects,
 * each with a retry counter.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.data.Session
import com.quaneza.atelierpresto.model.ContactMail
import com.quaneza.atelierpresto.model.DemandePrix
import com.quaneza.atelierpresto.model.ElementReference
import com.quaneza.atelierpresto.model.FournisseurConsulte
import com.quaneza.atelierpresto.model.ProduitFournisseur
import com.quaneza.atelierpresto.model.StatutDemandePrix
import kotlinx.coroutines.CancellationException

/**
 * Consultation d'une demande de prix.
 */
@Composable
fun DemandePrixDialog(
    demande: DemandePrix,
    onModifiee: () -> Unit,
    onCommandeCreee: (Long) -> Unit,
    onOuvrirCommande: (Long) -> Unit,
    onDismiss: () -> Unit,
) {
    // The scope belongs to this composition, so calls launched from it are cancelled when the
    // dialog leaves the screen.
    val scope = rememberCoroutineScope()
    // The session user's login is passed to the save call, with an empty fallback when nobody is
    // in session.
    val login = Session.utilisateur?.login.orEmpty()

    // L'état affiché vient du serveur ; la version enregistrée n'est gardée à part
    // que pour détecter une modification à enregistrer.
    val dState = remember { mutableStateOf(demande.takeIf { it.id == null }) }
    var d by dState
    // Stays null until the first server load, and while it is null the request counts as modified.
    var enregistree by remember { mutableStateOf<DemandePrix?>(null) }
    var erreurChargement by remember { mutableStateOf<String?>(null) }
    // Each increment reruns the load effect below, even when `idCourant` is unchanged.
    val chargementsState = remember { mutableStateOf(0) }
    var chargements by chargementsState
    // Starts as the passed id; after the first save of a new request it receives the server id,
    // which triggers loading the saved record.
    val idCourantState = remember { mutableStateOf(demande.id) }
    val idCourant by idCourantState

    val compteurLignes = remember { mutableStateOf(0) }
    // Becomes true on the first click on Enregistrer and is never reset while the dialog lives.
    val tentativeState = remember { mutableStateOf(false) }
    val tentative by tentativeState

    // True while a save or cancel call runs; it disables Enregistrer and the per-supplier actions.
    val enCoursState = remember { mutableStateOf(false) }
    val enCours by enCoursState
    val erreurState = remember { mutableStateOf<String?>(null) }
    var erreur by erreurState
    var ajoutFournisseur by remember { mutableStateOf(false) }
    // A non-null supplier opens the matching sub-dialog below; setting it back to null closes it.
    var envoiPour by remember { mutableStateOf<FournisseurConsulte?>(null) }
    var transformationPour by remember { mutableStateOf<FournisseurConsulte?>(null) }
    val confirmerAnnulationState = remember { mutableStateOf(false) }
    var confirmerAnnulation by confirmerAnnulationState
    val deuxColonnes = remember { mutableStateOf(false) }
    val piecesJointesOuvertesState = remember { mutableStateOf(false) }
    var piecesJointesOuvertes by piecesJointesOuvertesState

    // The reference and its candidate contacts; a non-null value shows `ChoixContactDialog`.
    val fournisseurProposeState = remember { mutableStateOf<Pair<ElementReference, List<ContactMail>>?>(null) }
    var fournisseurPropose by fournisseurProposeState
    // Holds the name of the suggested supplier being added, and is null when no addition runs.
    val suggestionEnCours = remember { mutableStateOf<String?>(null) }

    var catalogue by remember { mutableStateOf<List<ProduitFournisseur>?>(null) }
    var erreurCatalogue by remember { mutableStateOf<String?>(null) }
    // Retry counter; the effect only fetches while `catalogue` is still null, so a bump after a
    // success fetches nothing.
    var essaiCatalogue by remember { mutableStateOf(0) }

    // False while `d` is null, so the catalogue is fetched only once a request whose suppliers can
    // be edited is shown.
    val catalogueUtile = d?.fournisseursModifiables == true
    LaunchedEffect(catalogueUtile, essaiCatalogue) {
        if (catalogueUtile && catalogue == null) {
            erreurCatalogue = null
            try {
                catalogue = CcpuApi.listeGlobaleProduits()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a key change or leaving the screen is not
                // reported as a catalogue error.
                throw e
            } catch (e: Throwable) {
                erreurCatalogue = e.message ?: e::class.simpleName ?: "Erreur inconnue"
            }
        }
    }

    var imputations by remember { mutableStateOf<EtatListe>(EtatListe.Chargement) }
    var essaiImputations by remember { mutableStateOf(0) }
    LaunchedEffect(essaiImputations) {
        // The state returned by `charger` replaces `Chargement`, and bumping `essaiImputations`
        // reruns this load.
        imputations = charger { CcpuApi.listeImputations() }
    }

    LaunchedEffect(idCourant, chargements) {
        // A new request has no id, so nothing is fetched and `d` keeps the passed object.
        val id = idCourant ?: return@LaunchedEffect
        erreurChargement = null
        try {
            val fiche = CcpuApi.ficheDemandePrix(id)
            // Both copies receive the same record, so their fingerprints match and the request is
            // unmodified right after a load.
            enregistree = fiche
            d = fiche
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            erreurChargement = e.message ?: e::class.simpleName ?: "Erreur inconnue"
        }
    }

    // Relit la fiche depuis le serveur et prévient l'appelant.
    fun recharger() {
        // Reloading goes through the counter because `idCourant` usually does not change after an
        // update.
        chargements++
        onModifiee()
    }

    val courante = d
    // Une demande pas encore enregistrée compte comme modifiée.
    val modifiee = courante != null && enregistree?.let { empreinte(courante) != empreinte(it) } ?: true
    // Only lines not flagged `vide` are checked by the rules that follow.
    val lignesRemplies = courante?.lignes.orEmpty().filterNot { it.vide }
    // Premier champ qui empêche l'enregistrement, ou null si la demande est complète.
    val manquant = when {
        courante == null -> null
        courante.objet.isBlank() -> "Indiquez l'objet de la demande"
        courante.lignesModifiables && courante.idImputation == null -> "Choisissez l'imputation"
        lignesRemplies.isEmpty() -> "Ajoutez au moins une ligne"
        // A filled line with quantity 0.0 or a negative quantity blocks saving.
        lignesRemplies.any { it.quantite <= 0.0 } -> "Les quantités doivent être supérieures à zéro"
        dateError(courante.dateReponseSouhaitee) != null -> "Date de réponse souhaitée invalide"
        else -> null
    }
    // For example, editing `objet` changes the fingerprint and disables these actions until the
    // request is saved and reloaded.
    val actionsPossibles = courante?.id != null && !modifiee && !enCours

    // While the record is loading, the title falls back to the id of the passed request.
    DialogShell(
        title = courante?.id?.let { "Demande de prix N° $it" }
            ?: if (demande.id == null) "Nouvelle demande de prix" else "Demande de prix N° ${demande.id}",
        subtitle = courante?.let { dp ->
            listOf(
                dp.objet.ifBlank { "Sans objet" },
                dp.date,
                "Rédigée par " + dp.redacteur.ifBlank { "—" },
            ).filter { it.isNotBlank() }.joinToString(" · ")
        } ?: "Chargement…",
        icon = AppIcons.euro,
        onDismiss = onDismiss,
        maxWidth = 1800.dp,
        maxHeight = Dp.Infinity,
        fillHeight = true,
        headerExtra = { statutEtCommande(courante, onOuvrirCommande) },
        alertVisible = courante?.statut == StatutDemandePrix.ANNULEE,
        alertText = "DEMANDE ANNULÉE",
        footer = {
            DemandeActions(
                courante, manquant, confirmerAnnulationState, erreurState, tentativeState, modifiee,
                piecesJointesOuvertesState, deuxColonnes, onDismiss, scope, login, onModifiee,
                enCoursState, idCourantState, chargementsState,
            )
        },
        content = {
            val echec = erreurChargement
            when {
                // A load failure replaces the content with its message, and Réessayer bumps
                // `chargements` to fetch again.
                echec != null -> {
                    Text(echec, color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = { chargements++ }) { Text("Réessayer") }
                }
                // Shown while a saved request is still being fetched.
                courante == null -> CircularProgressIndicator()
                else -> DemandePrixContenu(
                    demande = courante,
                    onModifier = { d = it },
                    deuxColonnes = deuxColonnes,
                    tentative = tentative,
                    imputations = imputations,
                    onRechargerImputations = { essaiImputations++ },
                    nouvelle = remember { DemandePrixNouvelleLigneAction(compteurLignes) },
                    catalogue = catalogue,
                    erreurCatalogue = erreurCatalogue,
                    onRechargerCatalogue = { essaiCatalogue++ },
                    actionsPossibles = actionsPossibles,
                    suggestionEnCours = suggestionEnCours.value,
                    onAjouterSuggestions = DemandePrixAjouterSuggestionsAction(
                        scope, suggestionEnCours, erreurState, fournisseurProposeState, dState,
                    ),
                    onAjouterFournisseur = { ajoutFournisseur = true },
                    onEnvoyer = { envoiPour = it },
                    onTransformer = { transformationPour = it },
                )
            }
        },
    )

    // The chosen contact comes with the supplier into the request; choosing or closing clears the
    // pair, which removes the dialog.
    fournisseurPropose?.let { (reference, contacts) ->
        ChoixContactDialog(
            fournisseur = reference,
            contacts = contacts,
            onValider = { contact ->
                fournisseurPropose = null
                consulter(dState, reference, contact)
            },
            onDismiss = {
                fournisseurPropose = null
            },
        )
    }

    // Adding a supplier changes only `d`, so the request counts as modified until it is saved.
    if (ajoutFournisseur && courante != null) {
        ChoixFournisseurDialog(
            fournisseurActuel = null,
            idContactActuel = null,
            onValider = { reference, contact ->
                ajoutFournisseur = false
                erreur = if (courante.fournisseurs.any { it.idFournisseur == reference.id })
                    "${reference.libelle} est déjà consulté pour cette demande." else null
                consulter(dState, reference, contact)
            },
            onDismiss = { ajoutFournisseur = false },
            titre = "Consulter un fournisseur",
            sousTitre = "Fournisseur et contact à qui envoyer la demande de prix",
            libelleValider = "Ajouter",
        )
    }

    // After sending, `recharger` fetches the record again; the sub-dialog stays open until its own
    // close sets `envoiPour` back to null.
    envoiPour?.let { fournisseur ->
        courante?.let { dp ->
            EnvoiDemandePrixDialog(
                d = dp,
                f = fournisseur,
                onEnvoyee = { recharger() },
                onDismiss = { envoiPour = null },
            )
        }
    }

    // A conversion closes the sub-dialog, notifies the caller of the change and then hands over
    // the new order id.
    transformationPour?.let { fournisseur ->
        courante?.let { dp ->
            TransformationDemandePrixDialog(
                d = dp,
                f = fournisseur,
                onTransformee = { idCommande ->
                    transformationPour = null
                    onModifiee()
                    onCommandeCreee(idCommande)
                },
                onDismiss = { transformationPour = null },
            )
        }
    }

    // Attachments need a saved request, so nothing opens without an id.
    if (piecesJointesOuvertes) {
        courante?.id?.let { id ->
            PiecesJointesDemandePrixDialog(id, courante.objet) {
                piecesJointesOuvertes = false
            }
        }
    }

    if (confirmerAnnulation) {
        AlertDialog(
            onDismissRequest = { confirmerAnnulation = false },
            confirmButton = {
                // The request is read when the dialog is shown; cancelling then reloads it.
                courante?.let { c ->
                    TextButton(
                        onClick = DemandePrixAnnulerAction(
                            c, scope, confirmerAnnulationState, enCoursState, erreurState, onModifiee,
                            chargementsState,
                        ),
                    ) { Text("Annuler la demande", color = danger) }
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmerAnnulation = false }) { Text("Retour") }
            },
            icon = ComposableSingletonsDemandePrixDialog.`lambda-1`,
            title = { Text("Annuler la demande de prix N° ${courante?.id} ?") },
            text = ComposableSingletonsDemandePrixDialog.`lambda-2`,
            shape = RoundedCornerShape(24.dp),
            containerColor = surfaceCard,
        )
    }
}
