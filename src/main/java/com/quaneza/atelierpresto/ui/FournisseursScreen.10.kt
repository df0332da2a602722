/*
 * Renders the body of one supplier card inside the caller's column: a header with name, number,
 * status tags and action buttons, then address, optional observation, contacts and orders
 * sections. All mutable state arrives as MutableState holders owned by the caller and is only
 * passed down to the section renderers, so their writes reach the caller directly. The
 * remplirHauteur flag decides whether the orders section stretches to fill leftover height.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.ContactMail
import com.quaneza.atelierpresto.model.Fournisseur
import kotlinx.coroutines.CoroutineScope

// Contenu de la carte d'un fournisseur : en-tête, étiquettes de statut, boutons
// d'action puis sections adresse, observation, contacts et commandes.
@Composable
internal fun ColumnScope.FicheFournisseurContenu(
    fournisseur: Fournisseur,
    remplirHauteur: Boolean,
    onModifier: () -> Unit,
    catalogueOuvert: MutableState<Boolean>,
    contacts: MutableState<List<ContactMail>?>,
    contactEdite: MutableState<ContactMail?>,
    formulaireContact: MutableState<Boolean>,
    erreurContacts: MutableState<String?>,
    essaiContacts: MutableState<Int>,
    contactASupprimer: MutableState<ContactMail?>,
    scope: CoroutineScope,
    onCommandesChange: (List<CommandeFournisseur>) -> Unit,
    toutesActuelles: State<List<CommandeFournisseur>>,
    commandes: MutableState<List<CommandeFournisseur>?>,
    erreurCommandes: MutableState<String?>,
    essaiCommandes: MutableState<Int>,
    erreurOuverture: MutableState<String?>,
    ouvertureEnCours: MutableState<Boolean>,
    ficheCommande: MutableState<CommandeFournisseur?>,
) {
    // Each section is spaced 16dp apart inside 20dp padding; this Column's own ColumnScope is what
    // lets the orders section use weight below.
    Column(
        Modifier.fillMaxWidth().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            GradientTile(AppIcons.Package, size = 44.dp)
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the name block all width left after the tile and buttons, so the
            // buttons stay at the right edge and a long name wraps to two lines before being
            // ellipsized.
            Column(Modifier.weight(1f)) {
                Text(
                    fournisseur.nom,
                    color = Ink,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.ExtraBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                // Identifiant du fournisseur, discret sous le nom.
                if (fournisseur.id > 0L) {
                    Text("Fournisseur n° ${fournisseur.id}", color = TextSecondary, fontSize = 12.sp)
                }
                // Statut sous le nom : suspendu et/ou sous surveillance,
                // les deux peuvent se cumuler.
                if (fournisseur.suspendu || fournisseur.sousSurveillance) {
                    // The gap is added only when at least one tag follows, so a supplier with
                    // neither status gets no empty space under its name.
                    Spacer(Modifier.height(6.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The boolean picks the tag kind: true draws the suspended tag and false
                        // the surveillance tag, so a supplier with both flags shows the two tags
                        // side by side, suspended first.
                        if (fournisseur.suspendu) EtiquetteFournisseur(suspendu = true)
                        if (fournisseur.sousSurveillance) EtiquetteFournisseur(suspendu = false)
                    }
                }
            }
            // This is the same positive-id test as the number line above, so an id of 0 or less
            // hides both the number and the Modifier and Catalogue buttons.
            if (fournisseur.id > 0) {
                SoftButton("Modifier", onModifier, leading = AppIcons.Edit, height = 40.dp)
                Spacer(Modifier.width(8.dp))
                // Ouvre le catalogue du fournisseur.
                val ouvrirCatalogue = remember { { catalogueOuvert.value = true } }
                // The button only ever sets the flag to true; nothing in this function sets it
                // back to false.
                SoftButton("Catalogue", ouvrirCatalogue, leading = AppIcons.Layers, height = 40.dp)
            }
        }

        // The address section is always shown, and its own scope is passed to the renderer so it
        // lays out within the section body.
        FormSection(
            title = "Adresse",
            icon = AppIcons.Pin,
            tint = Teal,
            iconBg = TealSoft,
            modifier = Modifier.fillMaxWidth(),
        ) {
            AdressesFournisseur(fournisseur)
        }

        // Observation libre : n'apparaît que lorsqu'elle contient quelque chose.
        if (fournisseur.observation.isNotBlank()) FormSection(
            title = "Observation",
            icon = AppIcons.File,
            tint = Violet,
            iconBg = VioletSoft,
            modifier = Modifier.fillMaxWidth(),
        ) {
            ObservationFournisseur(fournisseur)
        }

        FormSection(
            title = "Contacts",
            icon = AppIcons.User,
            tint = Primary,
            iconBg = PrimarySoft,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Every state holder for the contact list, the contact being edited, form visibility,
            // error text, retry counter and pending deletion is passed through unchanged.
            SectionContacts(
                fournisseur, contacts, erreurContacts, essaiContacts,
                contactEdite, formulaireContact, contactASupprimer,
            )
        }

        // With remplirHauteur true, weight(1f) makes the orders section take whatever height the
        // other sections leave; with it false the section is only as tall as its content.
        FormSection(
            title = "Commandes",
            icon = AppIcons.Cart,
            tint = Accent,
            iconBg = AccentSoft,
            modifier = Modifier.fillMaxWidth()
                .then(if (remplirHauteur) Modifier.weight(1f) else Modifier),
        ) {
            // The coroutine scope, the change callback and the read-only list of current orders go
            // with the order state holders, so loading and opening an order are handled in
            // FicheFournisseurCommandes.
            FicheFournisseurCommandes(
                remplirHauteur, scope, onCommandesChange, toutesActuelles,
                commandes, erreurCommandes, essaiCommandes,
                erreurOuverture, ouvertureEnCours, ficheCommande,
            )
        }
    }
}
