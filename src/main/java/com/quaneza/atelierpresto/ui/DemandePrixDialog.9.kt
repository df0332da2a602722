/*
 * Builds and edits a price request. Suggested suppliers are matched by name, given a contact and
 * passed to consulter, and request lines are created, replaced or filled from a catalog product.
 * ajouterSuggestions starts one coroutine that calls ajouterSuggere for each suggestion in turn.
 * It shows the current name in suggestionEnCours and gathers refusals into erreur. The states it
 * shares are the request d, the pending contact choice fournisseurPropose and the line counter.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.model.ContactMail
import com.quaneza.atelierpresto.model.DemandePrix
import com.quaneza.atelierpresto.model.ElementReference
import com.quaneza.atelierpresto.model.LigneDemandePrix
import com.quaneza.atelierpresto.model.ProduitFournisseur
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Ajoute un fournisseur suggéré à partir de son seul nom : on relie donc le
 * fournisseur par son NOM, et on refuse toute ambiguïté.
 */
private suspend fun ajouterSuggere(
    fournisseurPropose: MutableState<Pair<ElementReference, List<ContactMail>>?>,
    d: MutableState<DemandePrix?>,
    s: SuggestionFournisseur,
    unSeul: Boolean,
): Boolean {
    // Only suppliers that are not suspended and have a matching name count. Two matches raise an
    // error instead of picking one, and no match raises the not-found error below.
    val f = CcpuApi.listeFournisseurs()
        .filter { !it.suspendu && memeNom(it.libelle, s.nom) }
        .let {
            if (it.size > 1) error("Plusieurs fiches fournisseur s'appellent « ${s.nom} » : utilisez « Ajouter un fournisseur » pour choisir la bonne.") else it
        }
        .singleOrNull()
        ?: error("« ${s.nom} » est introuvable (ou suspendu) dans la liste des fournisseurs.")
    val contacts = CcpuApi.contactsFournisseur(f.id).filter { it.actif }
    // A single active contact is used as is. Otherwise the only active contact with a non-blank
    // email is used: for example, three active contacts of which one has an email give that one.
    val contact = contacts.singleOrNull()
        ?: contacts
            .filter { it.email.isNotBlank() }.singleOrNull()
    // A supplier with no active contacts is still added, with a null contact. Only several
    // contacts that cannot be told apart stop here.
    if (contact == null && contacts.isNotEmpty()) {
        // Plusieurs contacts possibles : seul un ajout isolé ouvre le choix
        // du contact ; en lot, le fournisseur est seulement compté à part.
        if (unSeul) fournisseurPropose.value = f to contacts
        return false
    }
    consulter(d, f, contact)
    return true
}

/** Boutons « + suggestion » : un ou tous les fournisseurs — plusieurs contacts = choix explicite, un par un. */
internal fun ajouterSuggestions(
    scope: CoroutineScope,
    suggestionEnCours: MutableState<String?>,
    erreur: MutableState<String?>,
    fournisseurPropose: MutableState<Pair<ElementReference, List<ContactMail>>?>,
    d: MutableState<DemandePrix?>,
    liste: List<SuggestionFournisseur>,
) {
    // suggestionEnCours stays non-null while a batch runs, so a second click cannot start a
    // parallel batch.
    if (suggestionEnCours.value != null || liste.isEmpty()) return
    erreur.value = null
    scope.launch {
        var aChoisir = 0
        val refus = mutableListOf<String>()
        for (s in liste) {
            suggestionEnCours.value = s.nom
            try {
                if (!ajouterSuggere(fournisseurPropose, d, s, unSeul = liste.size == 1))
                    aChoisir++
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope stops the loop instead of being counted as
                // a refusal.
                throw e
            } catch (e: Throwable) {
                refus += e.message ?: s.nom
            }
        }
        suggestionEnCours.value = null
        // An empty list joins to a blank string, which sets erreur back to null.
        erreur.value = buildList {
            addAll(refus)
            // For example, three suggestions with one failure and two needing a contact choice
            // give the failure message followed by this count. A lone suggestion opens the contact
            // choice instead.
            if (aChoisir > 0 && liste.size > 1) add(
                "$aChoisir fournisseur(s) ont plusieurs contacts : ajoutez-les un par un pour choisir le contact."
            )
        }.joinToString(" ").ifBlank { null }
    }
}

/** Nouvelle ligne vide, avec une clé tirée d'un compteur qui ne fait qu'augmenter. */
internal fun nouvelleLigne(compteurLignes: MutableState<Int>): LigneDemandePrix {
    // The counter is incremented before use, so the first key is nouvelle-1, and no key is reused
    // after a line is removed.
    compteurLignes.value += 1
    return LigneDemandePrix(cle = "nouvelle-${compteurLignes.value}")
}

/** Remplace, dans la liste, la ligne de même clé que [l]. */
internal fun maj(
    onChange: (List<LigneDemandePrix>) -> Unit,
    lignes: List<LigneDemandePrix>,
    l: LigneDemandePrix,
) {
    // If no line has that key, the list is passed on unchanged.
    onChange(lignes.map { if (it.cle == l.cle) l else it })
}

/** Ligne renseignée à partir d'un produit du catalogue fournisseur. La quantité saisie est gardée, sinon 1 — jamais 0. */
internal fun LigneDemandePrix.remplir(p: ProduitFournisseur): LigneDemandePrix = copy(
    ref = p.ref,
    designation = p.designation,
    quantite = quantite.takeIf { it > 0.0 } ?: 1.0,
)
