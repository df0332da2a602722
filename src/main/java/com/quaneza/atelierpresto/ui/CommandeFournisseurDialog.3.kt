/*
 * Displays the lines of a supplier order inside a card and briefly flashes the lines that the
 * caller's test flags. It also loads the supplier's product catalogue for a dialog, from which a
 * product can be appended as a new line. Every change to the lines is passed to onChange as a new
 * list, while selection, catalogue, error and retry state are kept locally.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.LigneCommandeFournisseur
import com.quaneza.atelierpresto.model.ProduitFournisseur
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

// The BlocLignes composable shows the order lines, highlights the flagged lines,
// and loads the supplier catalogue into its dialog.
@Composable
internal fun BlocLignes(
    c: CommandeFournisseur,
    modifiable: Boolean,
    symbole: String,
    remplir: Boolean,
    /**
     * Quand il est fourni, les lignes pour lesquelles ce test renvoie vrai sont mises en évidence.
     * Quand il est absent, rien n'est surligné.
     */
    enEvidence: ((LigneCommandeFournisseur) -> Boolean)?,
    modifier: Modifier,
    onChange: (List<LigneCommandeFournisseur>) -> Unit,
) {
    val lignes = c.lignes
    // Ligne sélectionnée dans la liste.
    val selection = remember { mutableStateOf<String?>(null) }

    // Lignes à mettre en évidence pour cette commande (selon le test fourni par l'appelant), par identifiant.
    val signalees: Set<String> = remember(c.id) {
        // This is computed only when c.id changes, so later edits to the same order do not change
        // the flagged set.
        enEvidence?.let { test -> lignes.filter(test).map { it.id }.toSet() }.orEmpty()
    }

    // Balisage visuel des lignes signalées : clignotement 3 fois.
    val clignotement = remember(c.id) { Animatable(0f) }

    // Amener la première de ces lignes dans la zone visible du bloc défilant.
    val montrerSignalee = remember(c.id) { BringIntoViewRequester() }

    // This is keyed on c.id, so it runs once per order and is cancelled if the order changes.
    LaunchedEffect(c.id) {
        if (signalees.isEmpty()) return@LaunchedEffect
        delay(150)
        montrerSignalee.bringIntoView()
        // Each cycle fades up and down in 260 ms steps, so three cycles take about 1.56 s.
        repeat(3) {
            clignotement.animateTo(1f, tween(260))
            clignotement.animateTo(0f, tween(260))
        }
        // The selection goes to the first flagged line in list order, and only after the animation
        // finishes without cancellation.
        selection.value = lignes.firstOrNull { signalees.contains(it.id) }?.id
    }

    val aMontrer = remember { mutableStateOf<String?>(null) }
    val idFournisseur = c.references.idFournisseur
    // A null value means loading, not loaded, or read-only mode, and errorCatalogue tells a
    // failure apart from these.
    val catalogue = remember { mutableStateOf<List<ProduitFournisseur>?>(null) }
    val erreurCatalogue = remember { mutableStateOf<String?>(null) }
    // onRetry increments this counter, which is a key of the loading effect and so restarts the
    // load.
    val essaiCatalogue = remember { mutableStateOf(0) }
    val catalogueOuvert = remember { mutableStateOf(false) }

    // Recharge le catalogue du fournisseur à chaque changement de fournisseur, de mode ou de nouvel essai.
    LaunchedEffect(idFournisseur, modifiable, essaiCatalogue.value) {
        // This clears the earlier list or error so the dialog never shows a result from another
        // supplier.
        catalogue.value = null
        erreurCatalogue.value = null
        if (idFournisseur != null && modifiable) {
            try {
                catalogue.value = CcpuApi.produitsFournisseur(idFournisseur)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a key change or leaving the screen is not reported
                // as a catalogue error.
                throw e
            } catch (e: Throwable) {
                // The fallback order is message, then class name, then fixed text.
                erreurCatalogue.value = e.message ?: e::class.simpleName ?: "Erreur inconnue"
            }
        }
    }

    PrestoCard(modifier = modifier) {
        blocLignesContenu(remplir, lignes, modifiable, idFournisseur, onChange,
            catalogueOuvert, selection, aMontrer, signalees, montrerSignalee, clignotement,
            symbole, catalogue, c)
    }
    if (catalogueOuvert.value) {
        CatalogueFournisseurDialog(
            fournisseur = c.fournisseur,
            catalogue = catalogue.value,
            erreur = erreurCatalogue.value,
            symbole = symbole,
            onReessayer = { essaiCatalogue.value++ },
            onAjouter = { choisirProduit(onChange, lignes, aMontrer, it) },
            onDismiss = { catalogueOuvert.value = false },
        )
    }
}

private fun choisirProduit(
    onChange: (List<LigneCommandeFournisseur>) -> Unit,
    lignes: List<LigneCommandeFournisseur>,
    aMontrer: MutableState<String?>,
    produit: ProduitFournisseur,
) {
    // The new line goes at the end, with no check for a product that is already present.
    val ligne = blocLignesLigneDepuis(produit)
    onChange(lignes + ligne)
    // The dialog stays open after an addition, so several products can be added in a row.
    aMontrer.value = ligne.id
}
