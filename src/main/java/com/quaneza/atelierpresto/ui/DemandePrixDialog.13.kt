/*
 * Shows an editable price-request dialog built on a working copy `d` of the given DemandePrix,
 * which feeds the header fields and collects the suppliers added to the request. State flags
 * decide which nested dialogs appear over the shell: contact choice, supplier choice, order
 * transformation and cancel confirmation. Supplier choices add a FournisseurConsulte to the copy.
 * Order creation and cancellation report back to the caller through `onModifiee` and the other
 * callbacks.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.model.ContactMail
import com.quaneza.atelierpresto.model.DemandePrix
import com.quaneza.atelierpresto.model.ElementReference
import com.quaneza.atelierpresto.model.FournisseurConsulte
import kotlinx.coroutines.launch

@Composable
fun DemandePrixDialog(
    demande: DemandePrix,
    onModifiee: () -> Unit,
    onCommandeCreee: (Long) -> Unit,
    onOuvrirCommande: (Long) -> Unit,
    onDismiss: () -> Unit
) {
    // Copie de travail du formulaire ; null tant que la demande n'est pas chargée.
    var d by remember(demande) { mutableStateOf<DemandePrix?>(demande) }
    val erreurChargement by remember { mutableStateOf<String?>(null) }
    var chargements by remember { mutableStateOf(0) }
    var erreur by remember { mutableStateOf<String?>(null) }
    var enCours by remember { mutableStateOf(false) }
    var ajoutFournisseur by remember { mutableStateOf(false) }
    var transformationPour by remember { mutableStateOf<FournisseurConsulte?>(null) }
    var confirmerAnnulation by remember { mutableStateOf(false) }
    // Fournisseur choisi dont il reste à sélectionner le contact destinataire.
    var fournisseurPropose by remember { mutableStateOf<Pair<ElementReference, List<ContactMail>>?>(null) }
    val scope = rememberCoroutineScope()
    // Snapshot of `d` for this composition: lambdas created below keep this value, while
    // `consulter` reads `d` again when it runs.
    val courante = d

    // Ajoute le fournisseur à la liste des fournisseurs consultés, avec le contact choisi.
    fun consulter(f: ElementReference, contact: ContactMail) {
        // Does nothing while no working copy exists.
        val actuelle = d ?: return
        // Appends without checking whether the supplier is already listed, unlike the
        // ChoixFournisseurDialog path, which compares `idFournisseur`.
        d = actuelle.copy(
            fournisseurs = actuelle.fournisseurs + FournisseurConsulte(f.id, f.libelle, contact.idContact, contact.email)
        )
    }

    // Annulation confirmée : ferme la confirmation et signale la modification.
    fun annuler() {
        if (courante == null) return
        // Closed before launching, so the confirmation disappears at once rather than after the
        // coroutine finishes.
        confirmerAnnulation = false
        scope.launch {
            enCours = true
            erreur = null
            try {
                onModifiee()
                // Reached only if `onModifiee` returns normally; `enCours` is still reset by the
                // `finally` block either way.
                chargements++
            } finally {
                enCours = false
            }
        }
    }

    DialogShell(onDismiss = onDismiss) {
        // Without a working copy, shows either the error with a retry that increments
        // `chargements`, or the loading indicator.
        if (courante == null) {
            if (erreurChargement != null) {
                ErrorState("Chargement impossible", erreurChargement ?: "") { chargements++ }
            } else {
                LoadingState("Chargement de la demande de prix\u2026")
            }
            // Leaves only the shell's content lambda, so the header form is never built around a
            // null request.
            return@DialogShell
        }
        val c = courante
        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
            // Prefers the latest `d`, so each keystroke's copy feeds the next edit; `c` is the
            // fallback if `d` is null.
            BlocEnTeteDemande(c = d ?: c, onChange = { d = it })
        }
    }

    // Destructures the pending pair into the chosen supplier and its candidate contacts; clearing
    // it hides the contact dialog.
    fournisseurPropose?.let { (f, contacts) ->
        ChoixContactDialog(
            contacts = contacts,
            onChoisi = { contact ->
                fournisseurPropose = null
                consulter(f, contact)
            },
            onDismiss = { fournisseurPropose = null }
        )
    }

    if (ajoutFournisseur && courante != null) {
        ChoixFournisseurDialog(
            onChoisi = { f: ElementReference, contact: ContactMail? ->
                ajoutFournisseur = false
                if (courante.fournisseurs.any { it.idFournisseur == f.id }) {
                    erreur = "${f.libelle} est d\u00e9j\u00e0 consult\u00e9 pour cette demande."
                } else {
                    erreur = null
                    // A null contact still adds the supplier, with a null contact id and an empty
                    // email.
                    d = courante.copy(
                        fournisseurs = courante.fournisseurs + FournisseurConsulte(
                            f.id, f.libelle, contact?.idContact, contact?.email ?: ""
                        )
                    )
                }
            },
            onDismiss = { ajoutFournisseur = false }
        )
    }

    transformationPour?.let { fournisseur ->
        TransformationCommandeDialog(
            fournisseur = fournisseur,
            onCommandeCreee = { idCommande ->
                transformationPour = null
                onModifiee()
                onCommandeCreee(idCommande)
            },
            onDismiss = { transformationPour = null }
        )
    }

    if (confirmerAnnulation) {
        AlertDialog(
            onDismissRequest = { confirmerAnnulation = false },
            title = {
                Text(
                    "Annuler la demande de prix N\u00b0 ${courante?.id} ?",
                    color = Ink,
                    fontWeight = FontWeight.Bold
                )
            },
            confirmButton = {
                GradientButton(
                    "Annuler la demande",
                    ::annuler,
                    icon = AppIcons.Close,
                    brush = SolidColor(Danger),
                    height = 40.dp
                )
            },
            dismissButton = {
                SoftButton(
                    "Garder",
                    { confirmerAnnulation = false },
                    contentColor = TextSecondary,
                    containerColor = SurfaceSoft
                )
            }
        )
    }
}

/** En-tête éditable de la demande de prix. */
@Composable
private fun BlocEnTeteDemande(c: DemandePrix, onChange: (DemandePrix) -> Unit) {
    Column {
        // Each field returns a copy with only its own property replaced; the text shown updates
        // only when the caller feeds the new copy back as `c`.
        OutlinedTextField(c.objet, { onChange(c.copy(objet = it)) }, label = { Text("Objet") })
        OutlinedTextField(c.reference, { onChange(c.copy(reference = it)) }, label = { Text("R\u00e9f\u00e9rence") })
        OutlinedTextField(c.commentaire, { onChange(c.copy(commentaire = it)) }, label = { Text("Commentaire") })
    }
}
