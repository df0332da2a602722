/*
 * Turns a price request into a supplier order in three server steps: create the order, copy the
 * request lines into it, then close the request and link it to the order. The dialog keeps the
 * form choices and progress flags in remembered Compose state. transformer() runs the steps in a
 * coroutine and records each success, so a later attempt skips the steps already done. Button
 * labels, the notice and the error text are all derived from that state on recomposition.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.data.Session
import com.quaneza.atelierpresto.localDateTimeFr
import com.quaneza.atelierpresto.model.DemandePrix
import com.quaneza.atelierpresto.model.ElementReference
import com.quaneza.atelierpresto.model.FournisseurConsulte
import com.quaneza.atelierpresto.model.LigneCommandeFournisseur
import com.quaneza.atelierpresto.model.LigneDemandePrix
import com.quaneza.atelierpresto.model.NouveauBonLivraison
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
private fun TransformationDemandePrixDialog(
    idDemande: Long,
    fournisseurConsulte: FournisseurConsulte,
    demande: DemandePrix,
    lignes: List<LigneDemandePrix>,
    elementsReference: List<ElementReference>,
    onTransformee: (numero: Long) -> Unit,
    onDismiss: () -> Unit
) {
    // The scope is tied to the dialog's composition, so leaving the composition cancels a running
    // transformation; that cancellation is the CancellationException rethrown below.
    val scope = rememberCoroutineScope()
    // Computed once while the dialog stays composed, so the default delivery note date does not
    // move; only the first element of the returned pair is used.
    val today = remember { localDateTimeFr().first }
    var dateBl by remember { mutableStateOf(today) }
    var numeroBl by remember { mutableStateOf("") }
    var dateRecu by remember { mutableStateOf("") }
    // Keyed on elementsReference, so the filtered lists are rebuilt only when a different list is
    // passed in; the selected values below are not reset by that.
    val imputations = remember(elementsReference) { elementsReference.filter { it.estImputation } }
    val affectations = remember(elementsReference) { elementsReference.filter { it.estAffectation } }
    // Defaults to the first matching reference, or to null when the list is empty, in which case
    // manquant reports the missing code.
    var imputation by remember { mutableStateOf<ElementReference?>(imputations.firstOrNull()) }
    var affectation by remember { mutableStateOf<ElementReference?>(affectations.firstOrNull()) }
    var enCours by remember { mutableStateOf(false) }
    var erreur by remember { mutableStateOf<String?>(null) }
    /* Numéro de la commande fournisseur créée. Conservé entre deux essais :
     * si l'étape suivante échoue, « Reprendre » retrouve la commande au lieu
     * d'en créer une seconde. */
    var idCommandeCreee by remember { mutableStateOf<Long?>(null) }
    /* Vrai une fois les lignes recopiées dans la commande : « Reprendre » ne
     * refait alors que la clôture de la demande. */
    var lignesCopiees by remember { mutableStateOf(false) }

    // Checked in order, so only the first missing field is named; for example, a blank date with
    // no imputation yields only the date message.
    val manquant = when {
        dateBl.isBlank() -> "Date du bon de livraison requise"
        imputation == null -> "Code d'imputation requis"
        affectation == null -> "Code d'affectation requis"
        else -> null
    }

    /* Crée la commande, recopie les lignes puis clôture la demande ; chaque
     * étape réussie est mémorisée pour que « Reprendre » ne la refasse pas. */
    fun transformer() {
        // Missing fields block only the first attempt, and their message is shown, because a
        // retry reuses the created order and never reads imputation or affectation. A running
        // attempt always blocks a second one.
        if (enCours) return
        if (manquant != null && idCommandeCreee == null) {
            erreur = manquant
            return
        }
        // Read once before launching, so all three steps use the same login.
        val utilisateur = Session.utilisateur
        if (utilisateur == null) {
            erreur = "Aucun utilisateur connecté"
            return
        }
        enCours = true
        erreur = null
        scope.launch {
            try {
                /* ── 1) commande fournisseur créée (une seule fois) ───────── */
                val idCommande = idCommandeCreee ?: run {
                    val ouvert = localDateTimeFr().first
                    val nouveau = CcpuApi.creerCommandeFournisseur(
                        utilisateur.login,
                        utilisateur.nomComplet,
                        ouvert,
                        fournisseurConsulte.idFournisseur,
                        fournisseurConsulte.idContact,
                        imputation!!.id,
                        affectation!!.id,
                    )
                    // Stored before the next steps run, so a failure in step 2 or 3 still leaves
                    // the order number for the retry and for the error text.
                    idCommandeCreee = nouveau
                    nouveau
                }

                /* ── 2) lignes recopiées depuis la demande ─────────── */
                if (!lignesCopiees) {
                    // Reloads the saved order, then writes it back with the request's data and
                    // the delivery note's date; affaire and observations come from the request
                    // only where the order's own value is blank.
                    val commande = CcpuApi.ouvrirCommandeParNumero(idCommande)
                    // The order's lines are replaced by one line per request line, keyed
                    // "demande-" plus the request line key, with trimmed text and a zero unit
                    // price and tax.
                    CcpuApi.enregistrerCommandeFournisseur(
                        utilisateur.login,
                        commande.copy(
                            affaire = commande.affaire
                                .ifBlank { demande.affaire.trim() },
                            observations = commande.observations
                                .ifBlank { demande.observations.trim() },
                            dateLivraison = dateBl.trim(),
                            lignes = lignes.map { ligne ->
                                LigneCommandeFournisseur(
                                    cle = "demande-${ligne.cle}",
                                    ref = ligne.ref.trim(),
                                    designation = ligne.designation.trim(),
                                    quantite = ligne.quantite,
                                    prixUnitaire = 0.0,
                                    tvaC = 0.0,
                                )
                            },
                        ),
                    )
                    // The delivery note entered in the form (number and receipt date) is recorded
                    // on the new order.
                    if (numeroBl.isNotBlank()) CcpuApi.ajouterBonLivraison(
                        idCommande.toInt(),
                        NouveauBonLivraison(numeroBl.trim(), dateRecu.trim(), utilisateur.nomComplet, false, null, null),
                    )
                    // Set only after the save and the delivery note return, so a failed save
                    // copies all the lines again on retry.
                    lignesCopiees = true
                }

                /* ── 3) demande clôturée et liée à la commande ──────── */
                CcpuApi.transformerDemandePrix(
                    utilisateur.login,
                    idDemande,
                    fournisseurConsulte.idFournisseur,
                    idCommande,
                )
                // Reached only when all three steps succeed; the caller receives the order number.
                onTransformee(idCommande)
            } catch (e: CancellationException) {
                // Rethrown so that cancellation propagates instead of being shown as an error;
                // finally still clears enCours.
                throw e
            } catch (e: Throwable) {
                // Falls back from the message to the exception class name, then to a fixed text.
                val cause = e.message ?: e::class.simpleName ?: "erreur inconnue"
                // With order 1234 created but the lines not copied, the text names order 1234,
                // says the lines could not be copied and that Reprendre will finish the work. With
                // no order created yet, only the creation failure is reported.
                erreur = idCommandeCreee?.let { numero ->
                    "Commande N° ${formatNumeroCommande(numero.toInt())} créée, mais " +
                        "${if (lignesCopiees) "la demande n'a pas pu être clôturée"
                        else "les lignes n'ont pas pu être recopiées"} : $cause. " +
                        "« Reprendre » termine sans recréer la commande."
                } ?: "Création de la commande impossible : $cause"
            } finally {
                // Runs on success, failure and cancellation, which re-enables the buttons and
                // fields.
                enCours = false
            }
        }
    }

    // Outside taps and Annuler are ignored while a step runs. All remembered state, including
    // idCommandeCreee, is lost once the dialog leaves the composition.
    AlertDialog(
        onDismissRequest = { if (!enCours) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = { transformer() },
                enabled = !enCours,
            ) { Text(if (idCommandeCreee != null) "Reprendre" else "Transformer") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !enCours) { Text("Annuler") }
        },
        title = {
            Column {
                Text("Transformer en commande fournisseur")
                Text("Fournisseur : ${demande.refFournisseur}", style = MaterialTheme.typography.bodySmall)
            }
        },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Counts the lines passed in, which are exactly the ones step 2 copies.
                Text("${formatEntierFr(lignes.size)} ligne(s) seront recopiées dans la commande.")
                /* Bon de livraison + date de réception : ensemble. */
                ChampsBonLivraisonEntete(
                    dateBl = dateBl,
                    onDateBl = { dateBl = it },
                    numeroBl = numeroBl,
                    onNumeroBl = { numeroBl = it },
                    dateRecu = dateRecu,
                    onDateRecu = { dateRecu = it },
                    enabled = !enCours,
                )
                // Both selectors are disabled during a run, so the values read by step 1 cannot
                // change while it executes.
                SelecteurRefCcpu(
                    etiquette = "Code d'imputation",
                    valeur = imputation,
                    options = imputations,
                    onChoisir = { r -> imputation = r },
                    enabled = !enCours,
                )
                SelecteurRefCcpu(
                    etiquette = "Code d'affectation",
                    valeur = affectation,
                    options = affectations,
                    onChoisir = { r -> affectation = r },
                    enabled = !enCours,
                )
                // Shown once the first step has succeeded, matching the Reprendre label on the
                // confirm button.
                if (idCommandeCreee != null) {
                    Text(
                        "Une commande N° ${formatNumeroCommande(idCommandeCreee!!.toInt())} a déjà été créée pour cette transformation : « Reprendre » la retrouve au lieu d'en recréer une.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.tertiary,
                    )
                }
                erreur?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                if (enCours) {
                    Text("Transformation en cours…", style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}
