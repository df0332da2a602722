/*
 * Shows a supplier-order card's supplier details and, when editing is allowed, opens pickers to
 * change its supplier or imputation. BlocFournisseur reads the order and the full order list, and
 * keeps two local flags that show the supplier dialog or the imputation dialog. Each dialog's
 * confirm callback builds an updated copy of the order and hands it to onEnregistrerEtRecharger,
 * then clears its flag. InfoIcone draws each detail row.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.ContactMail
import com.quaneza.atelierpresto.model.ElementReference

/**
 * The caller owns saving: this composable never mutates c, it only passes new copies to
 * onEnregistrerEtRecharger.
 */
@Composable
private fun BlocFournisseur(
    c: CommandeFournisseur, modifiable: Boolean, toutes: List<CommandeFournisseur>,
    modifier: Modifier = Modifier, onEnregistrerEtRecharger: (CommandeFournisseur) -> Unit,
    imputations: List<ElementReference>, onChange: (CommandeFournisseur) -> Unit
) {
    // Nombre d'autres commandes attribuées au même fournisseur (par son nom)
    val nbCommandes = toutes.count { it.id != c.id && it.fournisseur.isNotBlank() && it.fournisseur.equals(c.fournisseur, ignoreCase = true) }
    // Set by the first button and cleared on confirm or dismiss; it is remembered per composition,
    // so it is not kept across recreation.
    var choixOuvert by remember { mutableStateOf(false) }
    // Works like choixOuvert, but for the imputation picker.
    var choixImputation by remember { mutableStateOf(false) }

    FormSection("Fournisseur", AppIcons.Package, teal, tealSoft, modifier.fillMaxWidth(), 8.dp) {
        InfoIcone(Icones.Telephone, c.telephoneFournisseur)
        InfoIcone(Icones.Mail, c.mailFournisseur)
        InfoIcone(Icones.Contact, c.contactFournisseur)
        InfoIcone(Icones.Note, c.noteFournisseur)
        // The count line appears only when at least one other order with a non-blank,
        // case-insensitively equal supplier name exists; two orders for "Dupont" and "DUPONT"
        // count each other.
        if (nbCommandes > 0) InfoIcone(Icones.Historique, "$nbCommandes autre(s)")
        // Without modifiable, the card is read-only and neither dialog can be opened.
        if (modifiable) {
            // Changement de fournisseur
            Spacer(Modifier.height(4.dp))
            Button(
                { choixOuvert = true },
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = tealSoft, contentColor = teal),
                modifier = Modifier.fillMaxWidth()
            ) {
                Icon(Icones.Rechercher, null, Modifier.size(13.dp)); Spacer(Modifier.width(5.dp)); Text("Changer ou rechercher son fournisseur", fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
            // Changement d'imputation
            Spacer(Modifier.height(4.dp))
            Button(
                { choixImputation = true },
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = purpleSoft.copy(alpha = 0.85f), contentColor = PurpleDeep),
                modifier = Modifier.fillMaxWidth()
            ) {
                Icon(Icones.Rechercher, null, Modifier.size(13.dp)); Spacer(Modifier.width(5.dp)); Text("Changer ou rechercher son imputation", fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
    // The current supplier is preselected only when the order already has an idFournisseur;
    // otherwise the dialog gets null.
    if (choixOuvert) {
        ChoixFournisseurDialog(
            c.references.idFournisseur?.let { ElementReference(it, c.fournisseur) },
            c.references.idContact,
            remember(c, toutes, onEnregistrerEtRecharger) {
                { f: ElementReference, contact: ContactMail ->
                    val mailsToutes = toutes.filter { it.id != c.id && it.recuAuMail }
                    // Contact fields are overwritten from the chosen contact, and the mail prefers
                    // favoriteMail, falling back to contact.mail only when favoriteMail is blank.
                    val mis = c.copy(
                        references = c.references.copy(idFournisseur = f.id, idContact = contact.id),
                        fournisseur = f.name, contactFournisseur = contact.nom,
                        telephoneFournisseur = contact.telephone, mailFournisseur = contact.favoriteMail.ifBlank { contact.mail },
                        dateModification = now()
                    )
                    // Only the other orders flagged recuAuMail are searched, and the current order
                    // is excluded by id.
                    val fd = rechercheParFournisseur(mailsToutes, mis)
                    // The original order and its old supplier name go in together with the new
                    // copy, so the merge can compare before and after. The result, not mis itself,
                    // is what gets saved.
                    onEnregistrerEtRecharger(FusionForm.appliquer(c, mis, c.fournisseur, fd))
                    // The dialog closes only after the save callback returns.
                    choixOuvert = false
                    ToastBus.show("Fournisseur changé · fiches de réception rechargées")
                }
            },
            { choixOuvert = false }
        )
    }
    // Unlike the supplier change, this path does no merge and shows no toast.
    if (choixImputation) {
        ChoixImputationDialog(
            imputations,
            c.references.idImputation,
            remember(c, onEnregistrerEtRecharger) {
                { i: ElementReference ->
                    // Imputation choisie : on renseigne son identifiant et son nom
                    val mis = c.copy(
                        references = c.references.copy(idImputation = i.id, nomImputation = i.name),
                        dateModification = now()
                    )
                    // Only idImputation, nomImputation and dateModification differ from c.
                    onEnregistrerEtRecharger(mis)
                    choixImputation = false
                }
            },
            { choixImputation = false }
        )
    }
}

/**
 * Used for every supplier field, so blank data still takes a row and keeps the card layout stable.
 */
@Composable
internal fun InfoIcone(icon: ImageVector, texte: String) {
    // Valeur vide affichée comme un tiret, en couleur atténuée
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The icon is always muted; only the text colour changes with blankness.
        Icon(icon, null, Modifier.size(16.dp), textMuted)
        Spacer(Modifier.width(10.dp))
        Text(
            texte.ifBlank { "\u2014" },
            color = if (texte.isBlank()) textMuted else textDark,
            fontSize = 13.sp
        )
    }
}
