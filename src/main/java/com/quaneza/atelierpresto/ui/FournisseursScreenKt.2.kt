/*
 * Holds the state of a supplier list screen and of its supplier sheet as Compose MutableState
 * values, each read and written through a get/set pair. The only real logic is opening an order
 * from the sheet. ficheFournisseurOuvrir refuses to start while another open is running and clears
 * the previous error. It then loads the full order in a coroutine, merges it into the sheet list
 * and the hub list through ficheFournisseurMajCommande, and only then sets ficheCommande to show
 * the editor. The in-progress flag is reset whatever the outcome.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.Fournisseur
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each accessor only reads or assigns the state's value. An assignment is what triggers
 * recomposition in Compose.
 */
private fun getRecherche(recherche: MutableState<String>): String = recherche.value

private fun setRecherche(
    recherche: MutableState<String>,
    valeur: String,
) { recherche.value = valeur }

private fun getFournisseurs(fournisseurs: MutableState<List<Fournisseur>?>): List<Fournisseur>? = fournisseurs.value

private fun setFournisseurs(
    fournisseurs: MutableState<List<Fournisseur>?>,
    valeur: List<Fournisseur>?,
) { fournisseurs.value = valeur }

private fun getErreur(erreur: MutableState<String?>): String? = erreur.value

private fun setErreur(
    erreur: MutableState<String?>,
    valeur: String?,
) { erreur.value = valeur }

private fun getRechargement(rechargement: MutableState<Int>): Int = rechargement.value

private fun setRechargement(
    rechargement: MutableState<Int>,
    valeur: Int,
) { rechargement.value = valeur }

private fun getSelection(selection: MutableState<Fournisseur?>): Fournisseur? = selection.value

private fun setSelection(
    selection: MutableState<Fournisseur?>,
    valeur: Fournisseur?,
) { selection.value = valeur }

private fun getFormulaireOuvert(formulaireOuvert: MutableState<Boolean>): Boolean = formulaireOuvert.value

private fun setFormulaireOuvert(
    formulaireOuvert: MutableState<Boolean>,
    valeur: Boolean,
) { formulaireOuvert.value = valeur }

private fun getAModifier(aModifier: MutableState<Fournisseur?>): Fournisseur? = aModifier.value

private fun setAModifier(
    aModifier: MutableState<Fournisseur?>,
    valeur: Fournisseur?,
) { aModifier.value = valeur }

// --- Fiche fournisseur ---
private fun getCommandes(commandes: MutableState<List<CommandeFournisseur>?>): List<CommandeFournisseur>? = commandes.value

private fun setCommandes(
    commandes: MutableState<List<CommandeFournisseur>?>,
    valeur: List<CommandeFournisseur>?,
) { commandes.value = valeur }

private fun getErreurCommandes(erreurCommandes: MutableState<String?>): String? = erreurCommandes.value

private fun setErreurCommandes(
    erreurCommandes: MutableState<String?>,
    valeur: String?,
) { erreurCommandes.value = valeur }

private fun getEssaiCommandes(essaiCommandes: MutableState<Int>): Int = essaiCommandes.value

private fun setEssaiCommandes(
    essaiCommandes: MutableState<Int>,
    valeur: Int,
) { essaiCommandes.value = valeur }

/** Commande dont l'éditeur est ouvert. */
private fun getFicheCommande(ficheCommande: MutableState<CommandeFournisseur?>): CommandeFournisseur? = ficheCommande.value

private fun setFicheCommande(
    ficheCommande: MutableState<CommandeFournisseur?>,
    valeur: CommandeFournisseur?,
) { ficheCommande.value = valeur }

private fun getErreurOuverture(erreurOuverture: MutableState<String?>): String? = erreurOuverture.value

private fun setErreurOuverture(
    erreurOuverture: MutableState<String?>,
    valeur: String?,
) { erreurOuverture.value = valeur }

private fun getOuvertureEnCours(ouvertureEnCours: MutableState<Boolean>): Boolean = ouvertureEnCours.value

// setOuvertureEnCours is the one of CommandesFournisseurScreenKt.kt.

/**
 * The hub list is read-only here. It changes only by handing a new list to onCommandesChange.
 */
private fun getToutesActuelles(toutesActuelles: State<List<CommandeFournisseur>>): List<CommandeFournisseur> = toutesActuelles.value

/** Remplace la commande éditée côté fiche et côté hub (ajoutée en tête si elle en est absente). */
internal fun ficheFournisseurMajCommande(
    onCommandesChange: (List<CommandeFournisseur>) -> Unit,
    commandes: MutableState<List<CommandeFournisseur>?>,
    toutesActuelles: State<List<CommandeFournisseur>>,
    maj: CommandeFournisseur,
) {
    // A null sheet list stays null, because the update never creates one. With sheet ids [1, 2]
    // and maj id 2, the result is [1, maj].
    setCommandes(commandes, getCommandes(commandes)?.map { if (it.id == maj.id) maj else it })
    // The hub list is read at call time, so the merge works on its latest value.
    val base = getToutesActuelles(toutesActuelles)
    // With hub ids [3, 4] and maj id 4, the result is [3, maj]. With maj id 5, the result is [5,
    // 3, 4], so the order goes to the front.
    onCommandesChange(
        if (base.any { it.id == maj.id }) base.map { if (it.id == maj.id) maj else it }
        else listOf(maj) + base,
    )
}

/**
 * Ouvre une commande depuis la fiche fournisseur : charge son détail complet puis ouvre son éditeur.
 * Sur échec, l'erreur est nommée avec le numéro de la commande et aucun éditeur n'est ouvert.
 */
internal fun ficheFournisseurOuvrir(
    scope: CoroutineScope,
    ouvertureEnCours: MutableState<Boolean>,
    erreurOuverture: MutableState<String?>,
    onCommandesChange: (List<CommandeFournisseur>) -> Unit,
    commandes: MutableState<List<CommandeFournisseur>?>,
    toutesActuelles: State<List<CommandeFournisseur>>,
    ficheCommande: MutableState<CommandeFournisseur?>,
    c: CommandeFournisseur,
) {
    // A second tap while a load is running returns with no effect, so only one load runs at a
    // time.
    if (getOuvertureEnCours(ouvertureEnCours)) return
    setOuvertureEnCours(ouvertureEnCours, true)
    // The previous failure message is cleared before the new attempt.
    setErreurOuverture(erreurOuverture, null)
    scope.launch {
        try {
            val complete = CcpuApi.ouvrirCommandeFournisseur(c)
            // The lists are updated before the editor opens, so the editor and both lists show the
            // same data.
            ficheFournisseurMajCommande(onCommandesChange, commandes, toutesActuelles, complete)
            setFicheCommande(ficheCommande, complete)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that it stops the coroutine instead of being shown as an
            // open error.
            throw e
        } catch (e: Throwable) {
            // The detail falls back from the message, to the exception's class name, to a fixed
            // text.
            val detail = e.message ?: e::class.simpleName ?: "erreur inconnue"
            // For order numero 42 that fails with message "timeout", this gives "commande 42 :
            // timeout". In that case ficheCommande is left unchanged.
            setErreurOuverture(erreurOuverture, "commande ${c.numero} : $detail")
        } finally {
            // This runs on success, failure and cancellation, so the guard at the top never stays
            // set.
            setOuvertureEnCours(ouvertureEnCours, false)
        }
    }
}
