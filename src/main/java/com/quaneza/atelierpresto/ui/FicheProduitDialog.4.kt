/*
 * Helpers for a product-sheet dialog: a background opener that fetches a supplier order by number,
 * a normaliser for comparing product lines, the dialog's footer row, and two setters for a
 * selected index. The opener and the footer share the error state, so a failed opening appears in
 * the footer.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.FicheProduit
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Ouvre une commande fournisseur par son numéro (en arrière-plan), la mémorise
 * et l'affiche dans la fiche.
 */
internal fun ouvrirCommande(
    scope: CoroutineScope,
    ouvertureEnCours: MutableState<Boolean>,
    erreurOuverture: MutableState<String?>,
    onCommandesChange: ((List<CommandeFournisseur>) -> Unit)?,
    commandesActuelles: State<List<CommandeFournisseur>>,
    ficheCommande: MutableState<CommandeFournisseur?>,
    numeroCommande: Long,
) {
    // While an opening is running, further calls return at once, so only one request is in flight
    // at a time.
    if (ouvertureEnCours.value) return
    ouvertureEnCours.value = true
    // The previous error is cleared before the new attempt, so the footer hides it.
    erreurOuverture.value = null
    scope.launch {
        try {
            val commande = CcpuApi.ouvrirCommandeParNumero(numeroCommande)
            if (onCommandesChange != null) majCommande(onCommandesChange, commandesActuelles, commande)
            ficheCommande.value = commande
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that cancelling the scope ends the coroutine instead of
            // showing an error.
            throw e
        } catch (e: Throwable) {
            // When the message is null, the exception's class simple name is used, then a fixed
            // text if that is null too.
            erreurOuverture.value = "commande $numeroCommande : ${e.message ?: e::class.simpleName ?: "erreur inconnue"}"
        } finally {
            // This runs on success, failure and cancellation, so the busy flag is always released.
            ouvertureEnCours.value = false
        }
    }
}

/**
 * Normalisation d'une ligne produit pour la comparaison : espaces et casse sans effet.
 */
private fun estLigneDuProduitNorme(t: String): String = t.filterNot(Char::isWhitespace).uppercase()

@Composable
internal fun RowScope.FicheProduitDialogFooter(
    fiche: FicheProduit?,
    onDismiss: () -> Unit,
    erreurOuverture: MutableState<String?>,
) {
        // Message d'erreur si l'ouverture du bon a échoué.
        erreurOuverture.value?.let { erreur ->
            Text(
                "Ouverture impossible, $erreur",
                color = danger,
                fontSize = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, false),
            )
            // The gap appears only when an error is shown.
            Spacer(Modifier.width(12.dp))
        }
        // Plus au catalogue
        if (fiche?.plusAuCatalogue == true) Pill("Plus au catalogue", danger, dangerSoft, bold = true)
        // This weighted spacer takes the leftover width and pushes the close button to the row's
        // end.
        Spacer(Modifier.weight(1f))
        GradientButton("Fermer", onDismiss, icon = AppIcons.check)
}

// Met à jour la sélection avec l'index choisi.
private fun onSelectionChange(selection: MutableState<Int>, index: Int) {
    // The index is stored as given, with no range check.
    selection.value = index
}

// Met à jour la sélection avec l'index choisi.
private fun onSelectionChangeSecond(selection: MutableState<Int>, index: Int) {
    selection.value = index
}

/** Remplace la commande dans la liste partagée, ou l'ajoute en tête si elle n'y figure pas. */
internal fun majCommande(
    onCommandesChange: (List<CommandeFournisseur>) -> Unit,
    commandesActuelles: State<List<CommandeFournisseur>>,
    c: CommandeFournisseur,
) {
    val base = commandesActuelles.value
    onCommandesChange(if (base.any { it.id == c.id }) base.map { if (it.id == c.id) c else it } else listOf(c) + base)
}
