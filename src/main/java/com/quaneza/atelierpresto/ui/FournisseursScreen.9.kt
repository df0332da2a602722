/*
 * Draws the contacts part of a supplier sheet in Compose, using only the MutableState holders
 * passed in by the caller. Data comes in through contacts and erreurContacts. User actions go out
 * by writing to contactEdite, formulaireContact, contactASupprimer or essaiContacts; nothing here
 * loads, saves or deletes. Opening the form takes two writes: contactEdite is set first (null for
 * a new contact, the chosen contact for an edit), then formulaireContact is switched on.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.ContactMail
import com.quaneza.atelierpresto.model.Fournisseur

// Contacts section of a supplier sheet: the add and retry buttons, the error and loading
// states, and the sorted list of contacts with their edit and delete buttons.
@Composable
internal fun ColumnScope.SectionContacts(
    fournisseur: Fournisseur,
    contacts: MutableState<List<ContactMail>?>,
    erreurContacts: MutableState<String?>,
    essaiContacts: MutableState<Int>,
    contactEdite: MutableState<ContactMail?>,
    formulaireContact: MutableState<Boolean>,
    contactASupprimer: MutableState<ContactMail?>,
) {
    // The value is read once into a local, so the null check below smart-casts it and every branch
    // sees the same list.
    val liste = contacts.value
    val f = fournisseur
    // Only a saved supplier can get new contacts
    if (f.id > 0) {
        Row(Modifier.fillMaxWidth()) {
            Spacer(Modifier.weight(1f))
            SoftButton(
                text = "Ajouter un contact",
                onClick = { contactEdite.value = null; formulaireContact.value = true },
                icon = AppIcons.plus,
                minHeight = 34.dp
            )
        }
    }
    when {
        // The error branch is tested first, so an error message replaces both the loading text and
        // any list already loaded.
        erreurContacts.value != null -> Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Contacts indisponibles : ${erreurContacts.value}",
                color = danger, fontSize = 13.sp, modifier = Modifier.weight(1f)
            )
            // Retrying only increments essaiContacts; nothing in this section clears the error or
            // fills the list.
            SoftButton(
                text = "R\u00e9essayer",
                onClick = { essaiContacts.value += 1 },
                icon = AppIcons.reset,
                minHeight = 34.dp
            )
        }
        // A null list means the contacts have not arrived yet. This is kept apart from an empty
        // list, which gets its own message.
        liste == null -> Text("Chargement des contacts\u2026", color = textSecondary, fontSize = 13.sp)
        liste.isEmpty() -> Text("Aucun contact enregistr\u00e9", color = textMuted, fontSize = 13.sp)
        else -> Column(
            modifier = Modifier
                .heightIn(max = 190.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The sort key is Boolean and false comes before true, so active contacts come first.
            // The sort is stable, so each group keeps its order: [A inactive, B active, C active]
            // gives B, C, A.
            liste.sortedBy { !it.actif }.forEach { c ->
                Row(
                    Modifier.alpha(if (c.actif) 1f else 0.55f),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconTile(AppIcons.user,
                        if (c.actif) primary else textMuted,
                        if (c.actif) primarySoft else surfaceSoft, 28.dp)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The weight uses fill = false, so a long name shrinks and gets an
                            // ellipsis while the inactive tag beside it stays visible.
                            Text(
                                c.nomAvecCivilite.ifBlank { "\u2014" },
                                color = textDark, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.weight(1f, fill = false),
                                maxLines = 1, overflow = TextOverflow.Ellipsis
                            )
                            if (!c.actif) { Spacer(Modifier.width(6.dp)); EtiquetteInactif() }
                        }
                        if (c.email.isNotBlank()) Coordonnee(AppIcons.mail, c.email)
                        // The phone number goes through formatTelephone for display, while the
                        // email is shown as stored.
                        if (c.telephone.isNotBlank()) Coordonnee(AppIcons.phone, formatTelephone(c.telephone))
                    }
                    // Only contacts already stored can be edited or deleted
                    if (c.idContact != null && c.idContact > 0) {
                        // remember(c) keeps one lambda per contact across recompositions. Because
                        // contactEdite is set before the form opens, the form sees this contact
                        // rather than the null used for adding.
                        RoundIconButton(AppIcons.edit,
                            remember(c) { { contactEdite.value = c; formulaireContact.value = true } },
                            "Modifier le contact", primary, size = 32.dp)
                        // Pressing delete only records the contact waiting to be deleted; this
                        // section does not remove it from the list.
                        RoundIconButton(AppIcons.trash,
                            remember(c) { { contactASupprimer.value = c } },
                            "Supprimer le contact", danger, size = 32.dp)
                    }
                }
            }
        }
    }
}
