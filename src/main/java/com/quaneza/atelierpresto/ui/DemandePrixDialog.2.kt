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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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
import kotlinx.coroutines.launch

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
    var d by remember { mutableStateOf(demande.takeIf { it.id == null }) }
    // Stays null until the first server load, and while it is null the request counts as modified.
    var enregistree by remember { mutableStateOf<DemandePrix?>(null) }
    var erreurChargement by remember { mutableStateOf<String?>(null) }
    // Each increment reruns the load effect below, even when `idCourant` is unchanged.
    var chargements by remember { mutableStateOf(0) }
    // Starts as the passed id; after the first save of a new request it receives the server id,
    // which triggers loading the saved record.
    var idCourant by remember { mutableStateOf(demande.id) }

    var compteurLignes by remember { mutableStateOf(0) }
    // Becomes true on the first click on Enregistrer and is never reset while the dialog lives.
    var tentative by remember { mutableStateOf(false) }

    // True while a save or cancel call runs; it disables Enregistrer and the per-supplier actions.
    var enCours by remember { mutableStateOf(false) }
    var erreur by remember { mutableStateOf<String?>(null) }
    var ajoutFournisseur by remember { mutableStateOf(false) }
    // A non-null supplier opens the matching sub-dialog below; setting it back to null closes it.
    var envoiPour by remember { mutableStateOf<FournisseurConsulte?>(null) }
    var transformationPour by remember { mutableStateOf<FournisseurConsulte?>(null) }
    var confirmerAnnulation by remember { mutableStateOf(false) }
    var deuxColonnes by remember { mutableStateOf(false) }
    var piecesJointesOuvertes by remember { mutableStateOf(false) }

    // The reference and its candidate contacts; a non-null value shows `ChoixContactDialog`.
    var fournisseurPropose by remember { mutableStateOf<Pair<ElementReference, List<ContactMail>>?>(null) }
    // Holds the `idClientFournisseur` whose contacts are being fetched, and is null when no fetch
    // runs.
    var suggestionEnCours by remember { mutableStateOf<String?>(null) }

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
    val modifiee = courante != null && enregistree?.let { courante.empreinte() != it.empreinte() } ?: true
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
        headerExtra = {
            courante?.idCommande?.let { idCommande ->
                TextButton(onClick = { onOuvrirCommande(idCommande) }) {
                    Text("Commande N° $idCommande")
                }
            }
        },
        alertVisible = courante?.statut == StatutDemandePrix.ANNULEE,
        alertText = "DEMANDE ANNULÉE",
        footer = {
            erreur?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (courante?.id != null) {
                TextButton(onClick = { piecesJointesOuvertes = true }) { Text("Pièces jointes") }
                if (courante.statut != StatutDemandePrix.ANNULEE) {
                    TextButton(onClick = { confirmerAnnulation = true }) { Text("Annuler la demande") }
                }
            }
            TextButton(onClick = { deuxColonnes = !deuxColonnes }) {
                Text(if (deuxColonnes) "Une colonne" else "Deux colonnes")
            }
            TextButton(onClick = onDismiss) { Text("Fermer") }
            Button(
                onClick = {
                    tentative = true
                    erreur = manquant
                    if (courante != null && manquant == null) {
                        // Saving runs only when no field is missing; otherwise `erreur` shows the
                        // first message from `manquant`.
                        enCours = true
                        scope.launch {
                            try {
                                // For a new request the returned id starts the load of the saved
                                // record; for an existing one `recharger` forces a reload.
                                idCourant = CcpuApi.enregistrerDemandePrix(courante, login)
                                recharger()
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Throwable) {
                                erreur = e.message ?: "Erreur inconnue"
                            }
                            // Reached after success and after ordinary failures, so the button
                            // becomes usable again either way.
                            enCours = false
                        }
                    }
                },
                enabled = modifiee && !enCours,
            ) { Text("Enregistrer") }
        },
        content = {
            val imputation = imputations.valeur.orEmpty()
            LaunchedEffect(d?.idImputation, imputation) {
                // Reruns whenever the imputation id or the loaded list changes, matching the
                // stored imputation text against the list.
                val courante = d ?: return@LaunchedEffect
                // A saved request whose lines cannot be edited keeps its imputation as loaded.
                if (courante.id != null && !courante.lignesModifiables) return@LaunchedEffect
                // The label is used first, with `numeroImputation` as the fallback.
                val reference = courante.imputation.ifBlank { courante.numeroImputation }
                if (reference.isBlank()) return@LaunchedEffect
                val trouvee = resoudreImputation(courante.idImputation, reference, imputation)
                // `d` is written only when the resolved id differs; since the effect is keyed on
                // that id, it then settles instead of rewriting the request on every pass.
                if (courante.idImputation != trouvee?.id) {
                    d = courante.avecImputation(trouvee)
                }
            }

            val envoyerContact: (FournisseurConsulte, Boolean) -> Unit = { fournisseur, refaire ->
                if (fournisseur.idAdresseContact != null) {
                    // Marks this supplier as busy; it is cleared after the fetch, whether it
                    // succeeds or fails.
                    suggestionEnCours = fournisseur.idClientFournisseur
                    scope.launch {
                        runCatching { CcpuApi.contactsMailFournisseur(fournisseur.idClientFournisseur) }
                            .onSuccess { contacts ->
                                when {
                                    // Several contacts, at least one with an `idContact`, let the
                                    // user pick one through `ChoixContactDialog`.
                                    contacts.size > 1 && contacts.any { it.idContact != null } -> {
                                        fournisseurPropose = ElementReference(
                                            fournisseur.nom,
                                            fournisseur.idAdresseContact,
                                            "",
                                            fournisseur.email,
                                        ) to contacts
                                    }
                                    // Une seule adresse : elle devient le destinataire.
                                    contacts.size == 1 -> d = d?.corriger(
                                        refaire,
                                        destinataire = contacts.single().adresse,
                                    )

                                    else -> if (contacts.isNotEmpty()) {
                                        // Any other non-empty list also opens the picker; an empty
                                        // list leaves the request unchanged.
                                        fournisseurPropose = ElementReference(
                                            fournisseur.nom,
                                            fournisseur.idAdresseContact,
                                            "",
                                            fournisseur.email,
                                        ) to contacts
                                    }
                                }
                            }
                            .onFailure { erreur = it.message }
                        // Runs after success and failure alike, because `runCatching` keeps
                        // exceptions from escaping the block.
                        suggestionEnCours = null
                    }
                }
            }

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
                    compteurLignes = compteurLignes,
                    onNouvelleLigne = { compteurLignes++ },
                    catalogue = catalogue,
                    erreurCatalogue = erreurCatalogue,
                    onRechargerCatalogue = { essaiCatalogue++ },
                    actionsPossibles = actionsPossibles,
                    suggestionEnCours = suggestionEnCours,
                    onSuggererContact = envoyerContact,
                    onAjouterFournisseur = { ajoutFournisseur = true },
                    onEnvoyer = { envoiPour = it },
                    onTransformer = { transformationPour = it },
                )
            }
        },
    )

    // A chosen contact's address becomes the recipient through `corriger`; choosing or closing
    // clears the pair, which removes the dialog.
    fournisseurPropose?.let { (reference, contacts) ->
        ChoixContactDialog(
            reference = reference,
            contacts = contacts,
            onChoisi = { contact -> d = d?.corriger(fournisseur = true, destinataire = contact.adresse)
                fournisseurPropose = null
            },
            onFermer = {
                fournisseurPropose = null
            },
        )
    }

    // Adding a supplier changes only `d`, so the request counts as modified until it is saved.
    if (ajoutFournisseur && courante != null) {
        ChoixFournisseurDialog(
            reference = null,
            idFournisseur = null,
            onChoisi = { reference, contact ->
                ajoutFournisseur = false
                erreur = null
                d = courante.avecFournisseur(reference, contact)
            },
            onFermer = { ajoutFournisseur = false },
            titre = "Consulter un fournisseur",
            sousTitre = "Fournisseur et contact à qui envoyer la demande de prix",
            libelleAction = "Ajouter",
        )
    }

    // After sending, `recharger` fetches the record again; the sub-dialog stays open until its own
    // close sets `envoiPour` back to null.
    envoiPour?.let { fournisseur ->
        courante?.let { dp ->
            EnvoiDemandePrixDialog(
                demande = dp,
                fournisseur = fournisseur,
                onEnvoye = { recharger() },
                onFermer = { envoiPour = null },
            )
        }
    }

    // A conversion closes the sub-dialog, notifies the caller of the change and then hands over
    // the new order id.
    transformationPour?.let { fournisseur ->
        courante?.let { dp ->
            TransformationDemandePrixDialog(
                demande = dp,
                fournisseur = fournisseur,
                onTransforme = { idCommande ->
                    transformationPour = null
                    onModifiee()
                    onCommandeCreee(idCommande)
                },
                onFermer = { transformationPour = null },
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
                TextButton(
                    onClick = {
                        confirmerAnnulation = false
                        val id = courante?.id
                        if (id != null) {
                            // Same pattern as saving: the cancel call, then a reload, with
                            // `enCours` guarding the buttons meanwhile.
                            enCours = true
                            erreur = null
                            scope.launch {
                                try {
                                    CcpuApi.annulerDemandePrix(id)
                                    recharger()
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Throwable) {
                                    erreur = e.message ?: "Erreur inconnue"
                                }
                                enCours = false
                            }
                        }
                    },
                ) { Text("Annuler la demande") }
            },
            dismissButton = {
                TextButton(onClick = { confirmerAnnulation = false }) { Text("Retour") }
            },
            icon = { Icon(Icons.Outlined.Warning, contentDescription = null) },
            title = { Text("Annuler la demande de prix N° ${courante?.id} ?") },
            text = { Text("La demande sera marquée comme annulée.") },
            shape = RoundedCornerShape(24.dp),
            containerColor = surfaceCard,
        )
    }
}

/**
 * Only these values decide whether a request is modified, compared by list equality. Suppliers
 * count by id alone, so other supplier fields never mark it modified. Each line counts as its own
 * value plus `idrif`.
 */
private fun DemandePrix.empreinte(): List<Any?> = listOf(
    imputation,
    objet,
    redacteur,
    dateReponseSouhaitee,
    observation,
    numeroVersion,
    envoyee,
    destinataire,
    etiquetteDestinataire,
    texteMail,
    vu,
    fournisseursConsultes.map { it.idClientFournisseur },
    lignes.map { ligne -> listOf(ligne, ligne.idrif) },
)

/**
 * Turns a stored imputation id or text into an entry of the loaded list, or builds a stand-alone
 * entry when the list is missing or has no match.
 */
private fun resoudreImputation(
    id: Long?,
    stockee: String,
    imputations: List<Imputation>?,
): Imputation? {
    // With an id, a list entry with that id wins; otherwise an entry is built from the id and the
    // stored text.
    if (id != null) return imputations?.firstOrNull { it.id == id } ?: Imputation(id, stockee)
    if (stockee.isBlank()) return null
    // Without an id, the text matches a label or a code; for example "X" matching no entry yields
    // `Imputation(null, "", "X", "X")`.
    return imputations?.firstOrNull { it.libelle == stockee || it.code == stockee }
        ?: Imputation(null, "", stockee, stockee)
}
