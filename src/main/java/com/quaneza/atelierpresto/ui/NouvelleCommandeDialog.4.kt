/*
 * Builds the bottom row of the new supplier-order dialog and runs the order creation it triggers.
 * contenuDialogue shows an alert or a summary of the current choices, then the Cancel and Create
 * buttons. The Create button calls creer, which checks its guards, stores the chosen imputation in
 * derniereImputation (NouvelleCommandeDialog.kt) and launches the API call in the given scope. Both functions
 * share the MutableState holders passed in, so the in-progress flag and error message that creer
 * sets drive the labels and colours redrawn by contenuDialogue.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.localDateTimeFr
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.data.Session
import com.quaneza.atelierpresto.model.ElementReference
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch


/**
 * Crée la commande fournisseur si rien ne manque et qu'aucune création n'est en cours,
 * puis appelle [onCreee] avec l'identifiant obtenu. En cas d'échec, le message d'erreur
 * est placé dans [erreurCreation].
 */
internal fun creer(manquant: String?, scope: CoroutineScope, creationEnCours: MutableState<Boolean>,
    erreurCreation: MutableState<String?>, fournisseur: MutableState<ElementReference?>,
    contact: MutableState<ElementReference?>, imputation: MutableState<ElementReference?>,
    affectation: MutableState<ElementReference?>, onCreee: (Long, ChoixNouvelleCommande) -> Unit,
) {
    if (manquant != null) return
    // Blocks double submission: the flag is set before the coroutine starts, so a second click
    // during a running request returns here.
    if (creationEnCours.value) return
    val utilisateur = Session.utilisateur
    // With no user, only the error is set and the in-progress flag stays false, so the button can
    // be pressed again.
    if (utilisateur == null) {
        erreurCreation.value = "Aucun utilisateur connecté"
        return
    }
    // Supplier, imputation and affectation must be set at this point, because the non-null
    // assertions throw otherwise. Contact may stay null and is then sent as a null id.
    val choix = ChoixNouvelleCommande(
        fournisseur = fournisseur.value!!,
        contact = contact.value,
        imputation = imputation.value!!,
        affectation = affectation.value!!,
    )
    // Recorded before the request, so the imputation is kept even if creation later fails.
    derniereImputation = choix.imputation.id
    creationEnCours.value = true
    // Clearing the old error lets the row show the choice summary while the request runs.
    erreurCreation.value = null
    scope.launch {
        try {
            val id = CcpuApi.creerCommandeFournisseur(
                login = utilisateur.login,
                redacteur = utilisateur.nomComplet,
                dateCommande = localDateTimeFr().first,
                idFournisseur = choix.fournisseur.id,
                idContact = choix.contact?.id,
                idImputation = choix.imputation.id,
                idAffectation = choix.affectation.id,
            )
            // Runs only after the API returns an id. The finally block resets the flag after this
            // callback returns.
            onCreee(id, choix)
        } catch (ce: CancellationException) {
            // Rethrown so that cancelling the scope stops the coroutine instead of being shown as
            // a failed creation.
            throw ce
        } catch (t: Throwable) {
            // Falls back to the class name, then to a fixed text. For example, an
            // IllegalStateException with no message gives "Création impossible :
            // IllegalStateException".
            erreurCreation.value = "Création impossible : ${t.message ?: t::class.simpleName ?: "erreur inconnue"}"
        } finally {
            // Runs on success, failure and cancellation alike, so the button label always returns
            // to "Créer la commande".
            creationEnCours.value = false
        }
    }
}

/**
 * Ligne du bas du dialogue : alerte (erreur ou champ manquant) ou résumé des choix,
 * puis les boutons Annuler et Créer.
 */
@Composable
internal fun contenuDialogue(manquant: String?, onDismiss: () -> Unit, scope: CoroutineScope,
    onCreee: (Long, ChoixNouvelleCommande) -> Unit, erreurCreation: MutableState<String?>,
    fournisseur: MutableState<ElementReference?>, contact: MutableState<ElementReference?>,
    imputation: MutableState<ElementReference?>, affectation: MutableState<ElementReference?>,
    creationEnCours: MutableState<Boolean>, dialogShell: RowScope,
) {
    // A creation error takes precedence over the missing-field message. Only the error is drawn in
    // the danger colour.
    val alerte = erreurCreation.value ?: manquant
    if (alerte != null) {
        Icon(
            AppIcons.alert,
            null,
            Modifier.size(16.dp),
            if (erreurCreation.value != null) danger else textMuted,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            alerte,
            color = if (erreurCreation.value != null) danger else textSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = with(dialogShell) { Modifier.weight(1f) },
        )
    } else {
        // listOfNotNull drops unset choices. For example, supplier "A", no contact, imputation "B"
        // and affectation "C" gives "A · B · C".
        Text(
            text = listOfNotNull(
                fournisseur.value?.libelle,
                contact.value?.libelle,
                imputation.value?.libelle,
                affectation.value?.libelle,
            ).joinToString(" · "),
            color = textSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = with(dialogShell) { Modifier.weight(1f) },
        )
    }
    Spacer(Modifier.width(12.dp))
    SoftButton("Annuler", onDismiss, contentColor = textSecondary, containerColor = surfaceSoft)
    if (manquant == null) {
        // While the flag is true, only the label changes and the click stays active. creer's guard
        // then ignores the click.
        GradientButton(
            if (creationEnCours.value) "Création…" else "Créer la commande",
            onClick = { creer(manquant, scope, creationEnCours, erreurCreation,fournisseur, contact, imputation, affectation, onCreee) },
            icon = AppIcons.plus,
        )
    } else {
        // When a field is missing, a muted button with an empty click handler takes the place of
        // the create button.
        SoftButton("Créer la commande", onClick = {}, icon = AppIcons.plus, contentColor = textMuted, containerColor = surfaceSoft)
    }
}

/** Met à jour le texte de recherche. */
private fun onRechercheChange(recherche: MutableState<String>, texte: String) { recherche.value = texte }
