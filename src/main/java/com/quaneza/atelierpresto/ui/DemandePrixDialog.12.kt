/*
 * Shows a full-screen adaptive dialog for editing a price request, working on a local copy `d`
 * rather than on the caller's object. A main column holds the header and the request lines, a side
 * column holds the consulted suppliers and the follow-up, and a card shows the status timeline.
 * Child blocks report edits through callbacks that replace `d` with a modified copy. Nothing
 * reaches the caller until the save button runs `SimulationTablette.simuler`, whose confirm step
 * hands the result to `onSave`.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.model.DemandePrix
import com.quaneza.atelierpresto.model.FournisseurConsulte
import kotlinx.coroutines.launch

/**
 * A null `onDelete` hides the delete button, and `onBack` goes unchanged to the action bar as its
 * back action.
 */
@Composable
fun DemandePrixDialog(
    demande: DemandePrix,
    suggestions: List<FournisseurConsulte>,
    onSave: (DemandePrix) -> Unit,
    onDelete: (() -> Unit)?,
    onBack: (() -> Unit)?,
    onConvertir: () -> Unit,
    onCreerEvenementDepuisDemande: (() -> Unit)? = null,
    onParametres: (() -> Unit)? = null
) {
    val contexte = LocalContext.current
    // `remember` has no key, so the local catalogue is read once when the dialog enters
    // composition and is not re-read on later recompositions.
    var catalogue by remember { mutableStateOf(CatalogueLocal.lire(contexte)) }
    var erreurCatalogue by remember { mutableStateOf<String?>(null) }
    var essaiCatalogue by remember { mutableStateOf(0) }
    // Cached imputations seed the list state that the header block receives.
    var imputations by remember { mutableStateOf(EtatListe(CacheImputations.lire(contexte))) }
    var essaiImputations by remember { mutableStateOf(0) }
    // The header's retry reloads the imputations from the server.
    LaunchedEffect(essaiImputations) {
        if (essaiImputations > 0) imputations = charger { CcpuApi.listeImputations() }
    }
    var compteurLignes by remember { mutableStateOf(0) }
    // Keyed on `demande`, so passing a different request discards any unsaved local edits and
    // starts again from the new value.
    var d by remember(demande) { mutableStateOf(demande) }
    // This is the only flag kept by `rememberSaveable`, so it survives a configuration change
    // while the others reset.
    var ajoutFournisseur by rememberSaveable { mutableStateOf(false) }
    // fournisseur ciblé par l'envoi ou par la transformation
    var envoiPour by remember { mutableStateOf<FournisseurConsulte?>(null) }
    var transformationPour by remember { mutableStateOf<FournisseurConsulte?>(null) }
    var fournisseurPropose by remember { mutableStateOf<FournisseurConsulte?>(null) }
    // Set to true only when the simulation returns a corrected request, and then passed to the
    // header block.
    var tentative by remember { mutableStateOf(false) }
    var suggestionEnCours by remember { mutableStateOf("") }
    var erreur by remember { mutableStateOf<String?>(null) }
    val coroutineScope = rememberCoroutineScope()
    // Recomputed from the current `d` on every recomposition and handed to the supplier block.
    val actionsPossibles = readyPourEnvoi(d, requireAction = false)

    // Passed to the lines block as its add-line callback; it only bumps the counter.
    fun ajouterLigne() {
        compteurLignes++
    }

    // ajoute la suggestion choisie aux fournisseurs consultés
    fun choisirSuggestion(suggestion: FournisseurConsulte) {
        // Adds the suggestion with `+`, which does not deduplicate, so picking the same suggestion
        // twice lists it twice. The pick is also stored as `fournisseurPropose` for use at save
        // time.
        coroutineScope.launch {
            suggestionEnCours = suggestion.nom
            erreur = null
            fournisseurPropose = suggestion
            d = d.copy(fournisseurs = d.fournisseurs + suggestion)
            suggestionEnCours = ""
        }
    }

    // `onDismiss` does nothing, so only the bar and button actions leave the dialog. On save, the
    // request takes the proposed supplier's catalogue only if that supplier's name equals
    // `d.enseigne`; for example, picking "A" while the enseigne is "A" copies A's catalogue,
    // otherwise `d` is saved as it is.
    DialogEcranPleinAdaptatif(
        largeur = if (sliceRepliee()) adaptiveWidthDemandePrixSlice() else adaptiveWidthDemandePrix(),
        onDismiss = {},
        barre = {
            BarreAction(
                retour = onBack,
                titre = d.reference
                )
        },
        corps = { scope, etire ->
        val c = d
        // colonne principale : en-tête puis lignes de la demande
        val principal: @Composable ColumnScope.() -> Unit = {
            BlocEnTeteDemande(c, tentative, imputations, { essaiImputations++ }, { d = it })
            BlocLignesDemande(
                c.lignes,
                c.lignesModifiables,
                { lignes -> d = c.copy(lignes = lignes) },
                ::ajouterLigne,
                catalogue,
                erreurCatalogue,
                { essaiCatalogue++ }
            )
        }
        // colonne latérale : fournisseurs consultés puis suivi ; étirée, la liste prend la place restante
        val lateral: @Composable ColumnScope.(Boolean) -> Unit = { etire ->
            BlocFournisseursConsultes(
                c,
                if (c.fournisseursModifiables) suggestions else emptyList(),
                suggestionEnCours,
                ::choisirSuggestion,
                actionsPossibles,
                { ajoutFournisseur = true },
                { f -> d = c.copy(fournisseurs = c.fournisseurs - f) },
                { envoiPour = it },
                { transformationPour = it },
                if (etire) Modifier.weight(1f) else Modifier
            )
            BlocSuiviDemande(c)
        }
        val etat: @Composable () -> Unit = {
            PrestoCard(Modifier.fillMaxWidth(), PaddingValues(18.dp)) {
                Text("État demande", color = Ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(16.dp))
                // Reads the snapshot `c` taken at the start of the body, the same value that both
                // columns render.
                FriseDemande(c)
            }
        }
        scope.principal()
        scope.lateral(etire)
        etat()
        },
        onParametres = onParametres,
        actionGauche = if (onDelete != null) {
            { DangerButton("Supprimer", onClick = onDelete) }
        } else null,
        actionPrincipale = {
            val confirm = {
                // le fournisseur proposé apporte son catalogue à la demande quand il en est l'enseigne
                val demandePrix = fournisseurPropose?.nom == d.enseigne && fournisseurPropose in d.fournisseurs
                onSave(if (demandePrix) d.copy(catalogue = fournisseurPropose?.catalogue ?: emptyList()) else d)
            }
            PrimaryButton(
               "Enregistrer", 
               onClick = {
                    SimulationTablette.simuler(contexte, d, confirm) { corrige -> d = corrige; tentative = true }
                }
            )
            PrimaryButton(
                "Version quasi-finale",
                onClick = { onConvertir() }
            )
        }
    )

    // The add-supplier button opens the supplier and contact chooser; its pick joins `d`.
    if (ajoutFournisseur) {
        ChoixFournisseurDialog(
            fournisseurActuel = null,
            idContactActuel = null,
            onValider = { f, contact ->
                ajoutFournisseur = false
                d = d.copy(fournisseurs = d.fournisseurs + FournisseurConsulte(f.id, f.libelle, contact?.idContact, contact?.email.orEmpty()))
            },
            onDismiss = { ajoutFournisseur = false },
            titre = "Consulter un fournisseur",
            sousTitre = "Fournisseur et contact à qui envoyer la demande de prix",
            libelleValider = "Ajouter",
        )
    }
    envoiPour?.let { f -> EnvoiDemandePrixDialog(d = d, f = f, onEnvoyee = {}, onDismiss = { envoiPour = null }) }
    transformationPour?.let { f ->
        TransformationDemandePrixDialog(d = d, f = f, onTransformee = { transformationPour = null }, onDismiss = { transformationPour = null })
    }
    }
