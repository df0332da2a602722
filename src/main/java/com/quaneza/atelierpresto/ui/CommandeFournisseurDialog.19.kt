/*
 * Renders the supplier section of a supplier order and applies the supplier, contact and
 * imputation choices made for it. The two MutableState flags are shared: the icon buttons set them
 * to true, and choisirContact and choisirImputation reset them to false before acting. Each
 * selection builds an updated copy of the CommandeFournisseur and hands it to
 * onEnregistrerEtRecharger. The order itself is never mutated.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.ContactFournisseur
import com.quaneza.atelierpresto.model.ContactMail
import com.quaneza.atelierpresto.model.ElementReference

// Contenu de la section fournisseur : nom, nombre de commandes, contact et adresses.
@Composable
internal fun ColumnScope.ContenuBlocFournisseur(nbCommandes: Int, c: CommandeFournisseur, modifiable: Boolean,
    choixOuvert: MutableState<Boolean>, choixImputation: MutableState<Boolean>) {
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start) {
        // A blank supplier name shows as a dash. The weight lets the name take the free width, so
        // the change button sits at the row's end.
        Text(c.fournisseur.ifBlank { "—" }, modifier = Modifier.weight(1f), color = primary,
            fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        if (modifiable) {
            RoundIconButton(AppIcons.ListeAPuces, { choixOuvert.value = true },
                "Changer de fournisseur ou de contact", size = 32.dp)
        }
    }
    Text("Nb commande(s) effectuée(s) : $nbCommandes", color = textSecondary, fontSize = 12.sp)
    HorizontalDivider(color = line)
    Text("Contact", color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    InfoIcone(AppIcons.User, c.contact.nom)
    InfoIcone(AppIcons.Mail, c.contact.email)
    InfoIcone(AppIcons.Phone, c.contact.telephone)
    HorizontalDivider(color = line)
    ZoneTexte("Adresse fournisseur", c.adresseFournisseur, {}, true, 5)
    // The weighted spacer absorbs the leftover height, pushing the delivery address to the bottom
    // of the column.
    Spacer(Modifier.weight(1f))
    // The imputation picker button is attached only when the order is modifiable; otherwise no
    // trailing content is passed.
    ZoneTexte("Adresse de livraison", c.adresseLivraison, {}, true, 5,
        action = if (modifiable) {@Composable { contenuChoixImputation(choixImputation) }} else null)
}

internal fun choisirContact(c: CommandeFournisseur, toutes: List<CommandeFournisseur>,
    onEnregistrerEtRecharger: (CommandeFournisseur) -> Unit,
    choixOuvert: MutableState<Boolean>, f: ElementReference, contact: ContactMail?) {
    // The chooser is closed before saving, so it stays closed whatever the save callback does.
    choixOuvert.value = false
    val fournisseurChange = f.id != c.references.idFournisseur
    // This is the most recent other order for the chosen supplier by dateTri, excluding the
    // current order; it is null when that supplier has no other order.
    val dernier = toutes.filter { it.id != c.id && it.references.idFournisseur == f.id }.maxByOrNull { it.dateTri }
    // The branches are tried in order. For example, take a contact with a blank phone whose
    // idContact equals the saved one, with the supplier unchanged: branch 1 fails, so branch 2
    // keeps c.contact.telephone.
    val tel = when {
        // 1) le contact choisi porte son téléphone : on le préfère à tout
        !contact?.telephone.isNullOrBlank() -> contact!!.telephone
        // 2) même contact qu'à l'enregistrement : on garde le téléphone saisi
        contact?.idContact != null && contact.idContact == c.references.idContact && !fournisseurChange -> c.contact.telephone
        // 3) même contact que la dernière commande de ce fournisseur : on reprend son téléphone
        contact?.idContact != null && dernier != null && contact.idContact == dernier.references.idContact -> dernier.contact.telephone
        else -> ""
    }
    // Nouveau fournisseur : on reprend l'adresse de sa dernière commande ; sinon on garde celle de la commande.
    val adresse = if (fournisseurChange) dernier?.adresseFournisseur ?: "" else c.adresseFournisseur
    // A null contact yields an empty name and email and clears idContact in the references.
    onEnregistrerEtRecharger(c.copy(fournisseur = f.libelle,
        contact = ContactFournisseur(nom = contact?.nom ?: "", email = contact?.email ?: "", telephone = tel),
        adresseFournisseur = adresse,
        references = c.references.copy(idFournisseur = f.id, idContact = contact?.idContact)))
}

internal fun choisirImputation(c: CommandeFournisseur,
    onEnregistrerEtRecharger: (CommandeFournisseur) -> Unit,
    choixImputation: MutableState<Boolean>, i: ElementReference) {
    choixImputation.value = false
    // Reselecting the current imputation does not save, so no reload is triggered.
    if (i.id != c.references.idImputation) {
        onEnregistrerEtRecharger(c.copy(imputation = i.libelle, references = c.references.copy(idImputation = i.id)))
    }
}

@Composable
private fun contenuChoixImputation(choixImputation: MutableState<Boolean>) {
    // This only raises choixImputation; choisirImputation resets it to false.
    IconButton(onClick = { choixImputation.value = true }, modifier = Modifier.size(40.dp)) {
        Icon(AppIcons.ListeAPuces, "Choisir parmi la liste", tint = primary)
    }
}
