/*
 * Sends a price request to a supplier by mail through GmailApi, then records the sending on the
 * server with CcpuApi, reporting progress and errors through MutableState holders owned by the
 * caller. The work runs in the caller's coroutine scope: envoiEnCours blocks a second launch while
 * one is running, and mailEnvoye lets a retry skip the mail and only redo the server record. The
 * remaining functions turn a price request into an order in three server steps, load the lists
 * that step needs, and read or overwrite the value of a given MutableState, one getter and setter
 * pair per piece of state.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import com.mohamedrejeb.richeditor.model.RichTextState
import com.quaneza.atelierpresto.GmailAuth
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.data.GmailApi
import com.quaneza.atelierpresto.data.Session
import com.quaneza.atelierpresto.localDateTimeFr
import com.quaneza.atelierpresto.model.DemandePrix
import com.quaneza.atelierpresto.model.ElementReference
import com.quaneza.atelierpresto.model.EnvoiCommande
import com.quaneza.atelierpresto.model.FournisseurConsulte
import com.quaneza.atelierpresto.model.LigneCommandeFournisseur
import com.quaneza.atelierpresto.model.LigneDemandePrix
import com.quaneza.atelierpresto.model.PieceJointe
import com.quaneza.atelierpresto.model.Utilisateur
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Envoie la demande de prix par mail au fournisseur, puis enregistre l'envoi sur le serveur.
 */
internal fun envoyerDemandePrix(
    bloquant: String?,
    piece: PieceJointe?,
    scope: CoroutineScope,
    envoiEnCours: MutableState<Boolean>,
    erreurEnvoi: MutableState<String?>,
    idDemande: Long,
    liste: List<String>,
    message: RichTextState,
    utilisateur: Utilisateur?,
    gmail: GmailAuth,
    fournisseur: FournisseurConsulte,
    onEnvoyee: () -> Unit,
    onDismiss: () -> Unit,
    mailEnvoye: MutableState<Boolean>,
    objet: MutableState<String>,
    autresPieces: MutableState<List<PieceJointe>>,
) {
    // Without an attachment the function returns at once and leaves every state untouched.
    val p = piece ?: return
    // envoiEnCours is set before launch, so a second call made before the coroutine starts is
    // already refused.
    if (bloquant != null || envoiEnCours.value) return
    envoiEnCours.value = true
    // Clears the previous error so a retry does not keep showing an old message.
    erreurEnvoi.value = null
    scope.launch {
        try {
            // Au nouvel essai, un mail déjà parti n'est pas renvoyé.
            if (!mailEnvoye.value) {
                // The same message goes out as HTML with the HTML signature and as trimmed plain
                // text with the text signature; attachment p always comes first, followed by
                // autresPieces.
                GmailApi.envoyer(
                    EnvoiCommande(
                        idDemande.toInt(), liste, emptyList(),
                        objet.value.trim(),
                        mailSigneHtml(message.toHtml(), utilisateur),
                        message.toText().trim() + signatureMailTexte(utilisateur),
                        listOf(p) + autresPieces.value
                    ),
                    gmail
                )
                // Set only after envoyer returns, so if the mail throws, a retry sends it again.
                mailEnvoye.value = true
            }
            CcpuApi.envoiDemandePrix(utilisateur?.login.orEmpty(), idDemande, fournisseur.idFournisseur)
            // Both callbacks run only after the mail and the server record have succeeded.
            onEnvoyee()
            onDismiss()
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            // The prefix tells which step failed: if Gmail succeeded but CcpuApi threw, the user
            // sees the mail-sent prefix and a retry only repeats the server call. The detail falls
            // back to the exception class name, then to a fixed text.
            erreurEnvoi.value = (if (mailEnvoye.value) "Mail envoyé, mais envoi non enregistré sur le serveur : " else "Envoi impossible : ") + (t.message ?: t::class.simpleName ?: "erreur inconnue")
        } finally {
            // Runs on success, failure and cancellation, so the send button is always freed.
            envoiEnCours.value = false
        }
    }
}

/**
 * Crée la commande, recopie les lignes puis clôture la demande ; chaque étape réussie est
 * mémorisée (idCommandeCreee, lignesCopiees) pour que « Reprendre » ne la refasse pas.
 */
internal fun transformationDemandePrixDialogTransformer(
    manquant: String?,
    scope: CoroutineScope,
    idCommandeCreee: MutableState<Long?>,
    enCours: MutableState<Boolean>,
    erreur: MutableState<String?>,
    f: FournisseurConsulte,
    lignes: List<LigneDemandePrix>,
    idDemande: Long,
    onTransformee: (Long) -> Unit,
    imputation: MutableState<ElementReference?>,
    affectation: MutableState<ElementReference?>,
    lignesCopiees: MutableState<Boolean>,
    d: DemandePrix,
) {
    // Parsed as (manquant != null && idCommandeCreee == null) || enCours. Missing fields block
    // only the first attempt, because a retry reuses the created order and never reads
    // imputation or affectation. A running attempt always blocks a second one.
    if (manquant != null && idCommandeCreee.value == null || enCours.value) return
    // Read once before launching, so all three steps use the same login.
    val utilisateur = Session.utilisateur
    if (utilisateur == null) {
        erreur.value = "Aucun utilisateur connecté"
        return
    }
    enCours.value = true
    erreur.value = null
    scope.launch {
        try {
            /* ── 1) commande fournisseur créée (une seule fois) ───────── */
            val idCommande = idCommandeCreee.value ?: run {
                val nouveau = CcpuApi.creerCommandeFournisseur(
                    utilisateur.login,
                    utilisateur.nomComplet,
                    localDateTimeFr().first,
                    f.idFournisseur,
                    f.idContact,
                    imputation.value!!.id,
                    affectation.value!!.id,
                )
                // Stored before the next steps run, so a failure in step 2 or 3 still leaves the
                // order number for the retry and for the error text.
                idCommandeCreee.value = nouveau
                nouveau
            }

            /* ── 2) lignes recopiées depuis la demande ─────────── */
            if (!lignesCopiees.value) {
                // Reloads the saved order, then writes it back with the request's lines, without
                // prices; affaire and observations come from the request only where the order's
                // own value is blank.
                val commande = CcpuApi.ouvrirCommandeParNumero(idCommande)
                CcpuApi.enregistrerCommandeFournisseur(
                    utilisateur.login,
                    commande.copy(
                        affaire = commande.affaire.ifBlank { d.affaire.trim() },
                        observations = commande.observations.ifBlank { d.observations.trim() },
                        lignes = lignes.map { ligne ->
                            LigneCommandeFournisseur(
                                id = "demande-${ligne.cle}",
                                ref = ligne.ref.trim(),
                                designation = ligne.designation.trim(),
                                quantite = ligne.quantite,
                                prixHtUnite = 0.0,
                            )
                        },
                    ),
                )
                // Set only after the save returns, so a failed save copies all the lines again on
                // retry.
                lignesCopiees.value = true
            }

            /* ── 3) demande clôturée et liée à la commande ──────── */
            CcpuApi.transformerDemandePrix(utilisateur.login, idDemande, f.idFournisseur, idCommande)
            onTransformee(idCommande)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            val cause = e.message ?: e::class.simpleName ?: "erreur inconnue"
            // With an order created, the text names it, says which step failed and that Reprendre
            // finishes the work; otherwise only the creation failure is reported.
            erreur.value = idCommandeCreee.value?.let { numero ->
                "Commande N° ${formatNumeroCommande(numero.toInt())} créée, mais " +
                    "${if (lignesCopiees.value) "la demande n'a pas pu être clôturée"
                    else "les lignes n'ont pas pu être recopiées"} : $cause. " +
                    "« Reprendre » termine sans recréer la commande."
            } ?: "Création de la commande impossible : $cause"
        } finally {
            enCours.value = false
        }
    }
}

/** Charge en parallèle les imputations et les affectations proposées pour la commande. */
internal fun CoroutineScope.loadReferences(imputations: MutableState<EtatListe>, affectations: MutableState<EtatListe>) {
    launch { setTransformationImputations(imputations, charger { CcpuApi.listeImputations() }) }
    launch { setTransformationAffectations(affectations, charger { CcpuApi.listeAffectations() }) }
}

internal fun transformationImputations(imputations: MutableState<EtatListe>): EtatListe {
    return imputations.value
}

/**
 * This setter and the one for affectations are called by loadReferences; the transformation
 * dialog reads and writes its choices through the internal accessors.
 */
internal fun setTransformationImputations(imputations: MutableState<EtatListe>, liste: EtatListe) {
    imputations.value = liste
}

internal fun transformationImputation(imputation: MutableState<ElementReference?>): ElementReference? {
    return imputation.value
}

internal fun setTransformationImputation(imputation: MutableState<ElementReference?>, reference: ElementReference?) {
    imputation.value = reference
}

private fun transformationAffectations(affectations: MutableState<EtatListe>): EtatListe {
    return affectations.value
}

internal fun setTransformationAffectations(affectations: MutableState<EtatListe>, liste: EtatListe) {
    affectations.value = liste
}

internal fun transformationAffectation(affectation: MutableState<ElementReference?>): ElementReference? {
    return affectation.value
}

private fun setTransformationAffectation(affectation: MutableState<ElementReference?>, reference: ElementReference?) {
    affectation.value = reference
}

internal fun transformationRechargement(rechargement: MutableState<Int>): Int {
    return rechargement.value
}

private fun setTransformationRechargement(rechargement: MutableState<Int>, valeur: Int) {
    rechargement.value = valeur
}

private fun transformationEnCours(enCours: MutableState<Boolean>): Boolean {
    return enCours.value
}

private fun setTransformationEnCours(enCours: MutableState<Boolean>, valeur: Boolean) {
    enCours.value = valeur
}

private fun transformationErreur(erreur: MutableState<String?>): String? {
    return erreur.value
}

private fun setTransformationErreur(erreur: MutableState<String?>, valeur: String?) {
    erreur.value = valeur
}

private fun transformationIdCommandeCreee(idCommandeCreee: MutableState<Long?>): Long? {
    return idCommandeCreee.value
}

private fun setTransformationIdCommandeCreee(idCommandeCreee: MutableState<Long?>, valeur: Long?) {
    idCommandeCreee.value = valeur
}

private fun transformationLignesCopiees(lignesCopiees: MutableState<Boolean>): Boolean {
    return lignesCopiees.value
}

private fun setTransformationLignesCopiees(lignesCopiees: MutableState<Boolean>, valeur: Boolean) {
    lignesCopiees.value = valeur
}
