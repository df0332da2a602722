/*
 * Helpers for the price-request dialog that edit its list of lines and draw its header and footer
 * rows. Line edits never change a list in place: each builds a new list and passes it to the
 * change callback, which `ajouterDuCatalogue` reads from State holders. The footer starts saving
 * through `DemandePrixEnregistrerAction` and hands it the
 * shared mutable states for progress, attempt count, error, current id and reloads.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.model.DemandePrix
import com.quaneza.atelierpresto.model.LigneDemandePrix
import com.quaneza.atelierpresto.model.ProduitFournisseur
import kotlinx.coroutines.CoroutineScope

/**
 * Ajoute un produit du catalogue à la demande. Si un article avec la même
 * référence y figure déjà, sa quantité est incrémentée au lieu de créer une
 * ligne en double. Sinon on remplit la ligne vide si elle existe, ou on
 * ajoute une nouvelle ligne.
 */
internal fun ajouterDuCatalogue(
    nouvelle: () -> LigneDemandePrix,
    lignesState: State<List<LigneDemandePrix>>,
    onChangeState: State<(List<LigneDemandePrix>) -> Unit>,
    p: ProduitFournisseur,
) {
    val actuelles = lignesState.value
    // References match without regard to case, so a product "ab12" finds a line "AB12". A product
    // with a blank reference never matches and always fills or adds a line.
    val existante = actuelles.firstOrNull { p.ref.isNotBlank() && it.ref.equals(p.ref, ignoreCase = true) }
    onChangeState.value(
        if (existante != null) {
            actuelles.map {
                // Lines are compared by `cle`, so only the line found above goes up by one, for
                // example from 3 to 4.
                if (it.cle == existante.cle) it.copy(quantite = it.quantite + 1) else it
            }
        } else {
            val derniere = actuelles.lastOrNull()
            // A trailing empty line is replaced by its filled copy instead of being kept. On an
            // empty list `derniere` is null, so a new line is added, and `nouvelle()` is called
            // only in that branch.
            if (derniere?.vide == true) actuelles.dropLast(1) + actuelles.last().remplir(p)
            else actuelles + nouvelle().remplir(p)
        }
    )
}

/** Déplace la ligne d'index [i] vers le haut (delta=-1) ou le bas (delta=+1). Ignoré aux bornes. */
internal fun deplacer(lignes: List<LigneDemandePrix>, onChange: (List<LigneDemandePrix>) -> Unit, i: Int, delta: Int) {
    val cible = i + delta
    // With i=0 and delta=-1, cible is -1, so the function returns and `onChange` is not called.
    if (cible !in lignes.indices) return
    val mutable = lignes.toMutableList()
    val removed = mutable.removeAt(i)
    // With three lines, i=1 and delta=+1, removing index 1 and inserting it at 2 swaps the last
    // two lines.
    mutable.add(cible, removed)
    onChange(mutable)
}

/** En-tête du dialogue : pastille de statut et, si une commande est liée, bouton pour l'ouvrir. */
@Composable
internal fun RowScope.statutEtCommande(
    courante: DemandePrix?,
    onOuvrirCommande: (Long) -> Unit,
) {
    // Nothing is drawn while no request is loaded.
    courante?.let { d ->
        val (couleur, fond) = couleursStatutDemande(d.statut)
        Pill(d.statut.label, couleur, fond, bold = true)
        d.idCommande?.let { id ->
            Spacer(Modifier.width(8.dp))
            SoftButton("Commande N° ${formatNumeroCommande(id.toInt())}", { onOuvrirCommande(id) },
                icon = AppIcons.cart, fg = statusConformeText, bg = mintSoft, height = 32.dp)
        }
    }
}

/** Boutons du bas : « Fermer » et, si la demande est modifiable, l'enregistrement. */
@Composable
internal fun RowScope.boutonsFin(
    onDismiss: () -> Unit,
    courante: DemandePrix?,
    modifiee: Boolean,
    manquant: String?,
    scope: CoroutineScope,
    login: String,
    onModifiee: () -> Unit,
    enCours: MutableState<Boolean>,
    tentative: MutableState<Boolean>,
    erreur: MutableState<String?>,
    idCourant: MutableState<Long?>,
    chargements: MutableState<Int>,
) {
    SoftButton("Fermer", onDismiss, fg = textSecondary, bg = surfaceSoft)
    // The save button appears only when suppliers are editable and the request either has unsaved
    // changes or has no id yet.
    if (courante != null && courante.fournisseursModifiables && (modifiee || courante.id == null)) {
        // The click lambda is rebuilt only when one of these keys changes. The mutable state
        // holders are passed into the call but are not keys.
        val action = remember(courante, manquant, scope, login, onModifiee) {
            DemandePrixEnregistrerAction(courante, manquant, scope, tentative, enCours, erreur, login, onModifiee, idCourant, chargements)
        }
        // The label shows progress while a save is running, otherwise "create" for a new request
        // and "save" for an existing one.
        GradientButton(
            if (enCours.value) "Enregistrement…" else if (courante.id == null) "Créer la demande" else "Enregistrer",
            action,
            icon = AppIcons.check,
        )
    }
}
