/*
 * Supplies the logic behind a supplier-order dialog: saving the current order, editing its list of
 * lines, and reading or writing the single Compose state values the dialog shares.
 * enregistrerEtRecharger replaces the order held in c, then hands off to enregistrerPuis, which
 * either passes it straight to onSave or first sends it to CcpuApi in a coroutine on scope. A
 * MutableState<Boolean> flag blocks overlapping saves, and a message state carries error text.
 * Line edits never mutate the given list; they build a new one and report it through onChange.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.Devise
import com.quaneza.atelierpresto.model.LigneCommandeFournisseur
import com.quaneza.atelierpresto.model.ProduitFournisseur
import com.quaneza.atelierpresto.model.Utilisateur
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Enregistre la commande puis exécute [ensuite].
 * - commande dont l'id ne commence pas par "cmd-api-" : transmise directement à [onSave] ;
 * - sinon : envoyée au serveur au nom de l'utilisateur connecté, puis transmise à [onSave].
 * Ignoré si un enregistrement est déjà en cours.
 */
internal fun enregistrerPuis(
    onSave: (CommandeFournisseur) -> Unit,
    utilisateur: Utilisateur?,
    scope: CoroutineScope,
    enregistrementEnCours: MutableState<Boolean>,
    c: MutableState<CommandeFournisseur>,
    message: MutableState<String?>,
    ensuite: () -> Unit,
) {
    if (lireEnregistrementEnCours(enregistrementEnCours)) return
    // Orders without the prefix skip the login check and the server entirely, and the flag is
    // never set, so onSave and ensuite run synchronously in this call.
    if (!lireCommande(c).id.startsWith("cmd-api-")) {
        onSave(lireCommande(c))
        ensuite()
        return
    }
    val login = utilisateur?.login
    // isNullOrBlank covers a null user, a null login and an empty or whitespace login; only the
    // message is set, and neither onSave nor ensuite runs.
    if (login.isNullOrBlank()) {
        ecrireMessage(message, "Enregistrement impossible : aucun utilisateur connecté.")
        return
    }
    // The flag is passed true before the launch and false in the finally block, so it brackets the
    // whole asynchronous save.
    ecrireEnregistrementEnCours(enregistrementEnCours, true)
    ecrireMessage(message, null)
    // Snapshot taken before launching: edits made to c during the network call change neither what
    // is sent nor what onSave receives.
    val aEnregistrer = lireCommande(c)
    scope.launch {
        try {
            CcpuApi.enregistrerCommandeFournisseur(login, aEnregistrer)
            onSave(aEnregistrer)
            ensuite()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Falls back from the exception message to its class name, then to a fixed text, so
            // the message is never empty.
            ecrireMessage(message, "Enregistrement impossible : " + (e.message ?: e::class.simpleName ?: "erreur inconnue"))
        } finally {
            // Runs on success, failure and cancellation alike.
            ecrireEnregistrementEnCours(enregistrementEnCours, false)
        }
    }
}

/**
 * Remplace la commande courante par [nouvelle], l'enregistre puis recharge.
 * Ignoré si un enregistrement est déjà en cours.
 */
fun enregistrerEtRecharger(
    enregistrementEnCours: MutableState<Boolean>,
    c: MutableState<CommandeFournisseur>,
    scope: CoroutineScope,
    onSave: (CommandeFournisseur) -> Unit,
    message: MutableState<String?>,
    utilisateur: Utilisateur?,
    nouvelle: CommandeFournisseur,
) {
    // The check comes before the replacement, so a blocked call leaves c unchanged.
    if (lireEnregistrementEnCours(enregistrementEnCours)) return
    ecrireCommande(c, nouvelle)
    // The follow-up runs only after a successful server save, or immediately for an order that
    // skips the server.
    enregistrerPuis(onSave, utilisateur, scope, enregistrementEnCours, c, message) {
        enregistrerEtRecharger(scope, c, onSave, message)
    }
}

/**
 * Reading .value during composition subscribes the caller, and writing it schedules recomposition
 * of those readers; the small functions below each read or write one such state.
 */
private fun lireObservationsOuvertes(observationsOuvertes: MutableState<Boolean>): Boolean {
    return observationsOuvertes.value
}

private fun ecrireObservationsOuvertes(observationsOuvertes: MutableState<Boolean>, valeur: Boolean) {
    observationsOuvertes.value = valeur
}

internal fun lireTexteObservations(texte: MutableState<String>): String {
    return texte.value
}

internal fun ecrireTexteObservations(texte: MutableState<String>, s: String) {
    texte.value = s
}

private fun lireSelection(selection: MutableState<String>): String {
    return selection.value
}

internal fun ecrireSelection(selection: MutableState<String>, s: String) {
    selection.value = s
}

private fun lireAMontrer(aMontrer: MutableState<String>): String {
    return aMontrer.value
}

fun ecrireAMontrer(aMontrer: MutableState<String>, s: String) {
    aMontrer.value = s
}

internal fun blocLignesMaj(onChange: (List<LigneCommandeFournisseur>) -> Unit, lignes: List<LigneCommandeFournisseur>, l: LigneCommandeFournisseur) {
    // Every line sharing l.id is replaced. If none matches, an unchanged copy is still emitted.
    onChange(lignes.map { if (it.id == l.id) l else it })
}

private fun lireCatalogue(catalogue: MutableState<List<ProduitFournisseur>>): List<ProduitFournisseur> {
    return catalogue.value
}

private fun ecrireCatalogue(catalogue: MutableState<List<ProduitFournisseur>>, list: List<ProduitFournisseur>) {
    catalogue.value = list
}

private fun lireErreurCatalogue(erreurCatalogue: MutableState<String>): String {
    return erreurCatalogue.value
}

private fun ecrireErreurCatalogue(erreurCatalogue: MutableState<String>, s: String) {
    erreurCatalogue.value = s
}

private fun lireEssaiCatalogue(essaiCatalogue: MutableState<Int>): Int {
    return essaiCatalogue.value
}

private fun ecrireEssaiCatalogue(essaiCatalogue: MutableState<Int>, i: Int) {
    essaiCatalogue.value = i
}

private fun lireCatalogueOuvert(catalogueOuvert: MutableState<Boolean>): Boolean {
    return catalogueOuvert.value
}

private fun ecrireCatalogueOuvert(catalogueOuvert: MutableState<Boolean>, valeur: Boolean) {
    catalogueOuvert.value = valeur
}

/**
 * Construit la ligne à ajouter/mettre à jour depuis un produit du catalogue fournisseur.
 * Le prix est repris du catalogue s'il est strictement positif (`prixAchat`), sinon on garde
 * celui de [base] ; une quantité nulle ou négative devient 1.
 */
internal fun blocLignesLigneDepuis(p: ProduitFournisseur, base: LigneCommandeFournisseur = LigneCommandeFournisseur(newId("cfl"))): LigneCommandeFournisseur {
    // For example, prixAchat 8.0 gives 8.0, while prixAchat 0.0 with a base price of 12.5 keeps
    // 12.5. A base quantity of 0.0 becomes 1.0, and 3.0 stays. All other fields of base are kept.
    // The default base gets a fresh id on each call.
    val prix = if (p.prixAchat > 0.0) p.prixAchat else base.prixHtUnite
    return base.copy(ref = p.ref, designation = p.designation, quantite = if (base.quantite > 0.0) base.quantite else 1.0, prixHtUnite = prix)
}

/**
 * Déplace la ligne [i] de [delta] positions et émet la liste réordonnée.
 * Ignoré si la destination sort des bornes.
 */
internal fun blocLignesDeplacer(lignes: List<LigneCommandeFournisseur>, onChange: (List<LigneCommandeFournisseur>) -> Unit, i: Int, delta: Int) {
    // Only j is bounds-checked; i must already be a valid index.
    val j = i + delta
    if (j < 0 || j >= lignes.size) return
    val l = lignes.toMutableList()
    // Removing before inserting leaves the element at index j in either direction. For example,
    // with three lines, i=0 and delta=2 gives order 1, 2, 0.
    l.add(j, l.removeAt(i))
    onChange(l)
}

private fun lireFocusCelluleRef(focused: State<Boolean>): Boolean {
    return focused.value
}

private fun lireMasquees(masquees: MutableState<Boolean>): Boolean {
    return masquees.value
}

private fun ecrireMasquees(masquees: MutableState<Boolean>, valeur: Boolean) {
    masquees.value = valeur
}

private fun lireFocusCelluleTexte(focused: State<Boolean>): Boolean {
    return focused.value
}

/**
 * Returns the packed bits of the Color: the unsigned value is reinterpreted as a Long, not
 * converted to ARGB.
 */
private fun bitsBordCelluleTexte(bord: State<Color>): Long {
    return bord.value.value.toLong()
}

private fun lireTexteCelluleNombre(texte: MutableState<String>): String {
    return texte.value
}

private fun ecrireTexteCelluleNombre(texte: MutableState<String>, s: String) {
    texte.value = s
}

private fun lireChoixOuvert(choixOuvert: MutableState<Boolean>): Boolean {
    return choixOuvert.value
}

private fun ecrireChoixOuvert(choixOuvert: MutableState<Boolean>, valeur: Boolean) {
    choixOuvert.value = valeur
}

private fun lireChoixImputation(choixImputation: MutableState<Boolean>): Boolean {
    return choixImputation.value
}

private fun ecrireChoixImputation(choixImputation: MutableState<Boolean>, valeur: Boolean) {
    choixImputation.value = valeur
}

private fun lireFocusZoneTexte(focused: State<Boolean>): Boolean {
    return focused.value
}

/**
 * Same packed-bit conversion as the cell border above.
 */
private fun bitsBordZoneTexte(bord: State<Color>): Long {
    return bord.value.value.toLong()
}

internal fun libelleDevise(devise: Devise): String {
    return devise.label
}

internal fun ecrireDevise(c: MutableState<CommandeFournisseur>, devise: Devise): Unit {
    // Copies the order read from c with only devise changed and passes that copy, with c, to
    // ecrireCommande.
    ecrireCommande(c, lireCommande(c).copy(devise = devise))
}
