/*
 * Shows a dialog that turns a price request into an order for the chosen supplier. Whenever the
 * reload key changes, it loads the imputation and affectation lists, then preselects the request's
 * own imputation if none is chosen yet. The current choices produce a message naming the first
 * missing one, which goes to the action row. The row and column content receive the same state
 * holders.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.model.DemandePrix
import com.quaneza.atelierpresto.model.ElementReference
import com.quaneza.atelierpresto.model.FournisseurConsulte
import kotlinx.coroutines.coroutineScope

/**
 * Transforme la demande de prix en commande. L'imputation et l'affectation doivent être
 * choisies avant la transformation.
 */
@Composable
fun TransformationDemandePrixDialog(
    d: DemandePrix,
    f: FournisseurConsulte,
    onTransformee: (idCommande: Long) -> Unit,
    onDismiss: () -> Unit,
) {
    // Without an id the dialog renders nothing and returns at once.
    val idDemande = d.id ?: return
    val scope = rememberCoroutineScope()

    val imputations = remember { mutableStateOf<EtatListe>(EtatListe.Chargement) }
    val imputation = remember { mutableStateOf<ElementReference?>(null) }
    val affectations = remember { mutableStateOf<EtatListe>(EtatListe.Chargement) }
    val affectation = remember { mutableStateOf<ElementReference?>(null) }
    // Counter read as the effect key, so raising it reruns the loading.
    val rechargement = remember { mutableStateOf(0) }
    val enCours = remember { mutableStateOf(false) }
    val erreur = remember { mutableStateOf<String?>(null) }
    val idCommandeCreee = remember { mutableStateOf<Long?>(null) }

    val lignesCopiees = remember { mutableStateOf(false) }

    val cle = transformationRechargement(rechargement)
    LaunchedEffect(cle) {
        // coroutineScope suspends until any coroutine launched inside it completes, so the
        // preselection below sees the loaded list.
        coroutineScope {
            loadReferences(imputations, affectations)
        }
        // Preselects the request's own imputation once the list is loaded.
        transformationImputations(imputations).let { etat ->
            if (etat is EtatListe.Prete && etat.elements != null && transformationImputation(imputation) == null) {
                // firstOrNull gives null when the request's imputation is not in the list, which
                // leaves the choice empty.
                setTransformationImputation(imputation, etat.elements.firstOrNull { it.id == d.idImputation })
            }
        }
    }

    // Only lines with an id that are not flagged empty are passed on.
    val lignes = d.lignes.filter { it.idLigne != null && !it.vide }
    // Imputation is tested first, so with both missing the message asks for the imputation; null
    // means both are chosen.
    val manquant = when {
        transformationImputation(imputation) == null -> "Choisissez l'imputation"
        transformationAffectation(affectation) == null -> "Choisissez l'affectation"
        else -> null
    }

    DialogShell(
        "Transformer en commande",
        "Demande de prix N\u00b0 $idDemande \u00b7 fournisseur retenu : ${f.nom}",
        AppIcons.Cart,
        onDismiss,
        900.dp,
        860.dp,
        footer = {
            transformationPied(
                manquant, onDismiss, erreur, idCommandeCreee, enCours,
                DemandePrixTransformerAction(
                    manquant, scope, idCommandeCreee, enCours, erreur, f, lignes, idDemande,
                    onTransformee, imputation, affectation, lignesCopiees, d,
                ),
                this,
            )
        },
    ) {
        TransformationDemandePrixDialogBody(
            f, lignes, idDemande, imputations, imputation, erreur,
            rechargement, affectations, affectation)
    }
}
