/*
 * Two Compose dialogs for choosing who receives a request. ChoixContactDialog takes a contact list
 * that is already loaded and keeps the clicked contact in local state. It hands that contact to
 * onValider from the enabled Ajouter button or from a double-click on a row.
 * ChoixFournisseurDialog loads suppliers through CcpuApi whenever the search text changes, then
 * loads the chosen supplier's contacts in a second effect. From that state it derives one blocking
 * reason, manquant, which both disables validation and fills the footer. In both dialogs, a click
 * on the disabled button only sets tentative, which turns the pending hint to the danger colour.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.model.ContactMail
import com.quaneza.atelierpresto.model.ElementReference
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

/**
 * Choix d'un contact parmi [contacts] du [fournisseur].
 *
 * Un clic sélectionne le contact ; un double-clic le valide directement.
 */
@Composable
fun ChoixContactDialog(
    fournisseur: ElementReference,
    contacts: List<ContactMail>,
    onValider: (contact: ContactMail) -> Unit,
    onDismiss: () -> Unit,
) {
    // Starts with nothing selected, so Ajouter stays disabled until a row is clicked, even when
    // contacts holds a single entry.
    var contact by remember { mutableStateOf<ContactMail?>(null) }
    // Set only by the disabled Ajouter button and never reset; the footer stays red only while
    // contact is still null.
    var tentative by remember { mutableStateOf(false) }

    // The footer swaps the whole button. With a contact, the GradientButton calls onValider;
    // without one, a muted SoftButton only records the attempt.
    DialogShell(
        title = "Choisir le contact",
        subtitle = fournisseur.libelle,
        icon = AppIcons.user,
        onDismiss = onDismiss,
        maxWidth = 560.dp,
        maxHeight = 640.dp,
        footer = {
            Text(
                text = contact?.nomAvecCivilite ?: "Choisissez le contact",
                modifier = Modifier.weight(1f),
                color = if (tentative && contact == null) danger else textSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.width(12.dp))
            SoftButton(label = "Annuler", onClick = onDismiss, color = textSecondary, background = surfaceSoft)
            contact?.let { c ->
                GradientButton(label = "Ajouter", icon = AppIcons.check, onClick = { onValider(c) })
            } ?: SoftButton(
                label = "Ajouter",
                color = textMuted,
                background = surfaceSoft,
                icon = AppIcons.check,
                onClick = { tentative = true },
            )
        },
    ) {
        // The surveillance warning appears above the list when the supplier is flagged, but it
        // does not block the choice.
        if (fournisseur.sousSurveillance) {
            AvertissementSurveillance(fournisseur.libelle)
        }
        Text(
            "À qui envoyer la demande de prix ?",
            color = textSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A row counts as selected only when contact is that very list element (===), not
            // merely an equal object.
            contacts.forEach { c ->
                val selectionne = contact === c
                val forme = RoundedCornerShape(12.dp)
                // Clip, border and background share one shape, so the fill and click feedback stay
                // inside the rounded outline. A double-click calls onValider with this row
                // directly, even when another row is selected.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(forme)
                        .background(if (selectionne) primarySoft else surfaceCard)
                        .border(
                            width = if (selectionne) 2.dp else 1.dp,
                            color = if (selectionne) primary else line,
                            shape = forme,
                        )
                        .combinedClickable(
                            // Un clic sélectionne ; le double-clic valide directement.
                            onDoubleClick = { onValider(c) },
                            onClick = { contact = c },
                        )
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            c.nomAvecCivilite,
                            color = ink,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // A blank email leaves the contact selectable; only the text changes to a
                        // muted placeholder.
                        Text(
                            c.email.ifBlank { "Pas d'e-mail renseigné" },
                            color = if (c.email.isBlank()) textMuted else textSecondary,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    if (selectionne) Icon(AppIcons.check, null, Modifier.size(18.dp), tint = primary)
                }
            }
        }
    }
}

/**
 * Choix du fournisseur de la commande et de son contact, dans une seule fenêtre.
 *
 * La recherche filtre la liste des fournisseurs, puis les contacts du fournisseur
 * choisi s'affichent sous forme de pastilles. Un contact n'est présélectionné que
 * s'il est le contact actuel ou l'unique contact du fournisseur. Un contact inactif
 * n'est proposé que s'il est le contact actuel.
 *
 * [fournisseurActuel] et [idContactActuel] préremplissent le choix.
 */
@Composable
fun ChoixFournisseurDialog(
    fournisseurActuel: ElementReference?,
    idContactActuel: Long?,
    onValider: (fournisseur: ElementReference, contact: ContactMail?) -> Unit,
    onDismiss: () -> Unit,
    titre: String = "Fournisseur et contact",
    sousTitre: String = "Changer le fournisseur ou le contact de la commande",
    libelleValider: String = "Valider",
) {
    // Search text; each change restarts the supplier effect below.
    var recherche by remember { mutableStateOf("") }
    // Filled by the first LaunchedEffect; it starts as Chargement, so the list shows loading
    // before the first response.
    var fournisseurs by remember { mutableStateOf<EtatListe>(EtatListe.Chargement) }
    // Seeded from fournisseurActuel once; remember keeps it across recompositions, so a later
    // change of that parameter is not picked up.
    var fournisseur by remember { mutableStateOf(fournisseurActuel) }
    // null means not loaded yet, or no supplier chosen; an empty list means the supplier has no
    // selectable contact.
    var contacts by remember { mutableStateOf<List<ContactMail>?>(null) }
    var erreurContacts by remember { mutableStateOf<String?>(null) }
    var contact by remember { mutableStateOf<ContactMail?>(null) }
    // Bumped by either retry action. Because it is a key of both effects, one retry reloads
    // suppliers and contacts together.
    var rechargement by remember { mutableStateOf(0) }
    var tentative by remember { mutableStateOf(false) }

    // Tant qu'on ne peut pas valider, on explique d'où vient le blocage.
    val manquant: String? = when {
        // Checks run in order, and the first missing piece wins. With a supplier chosen and the
        // contact fetch failed, the footer reads "Contacts indisponibles" rather than asking for a
        // contact.
        fournisseur == null -> "Choisissez le fournisseur"
        erreurContacts != null -> "Contacts indisponibles"
        contacts == null -> "Chargement des contacts…"
        // An empty contact list does not block: manquant becomes null and onValider receives the
        // supplier with a null contact. With two contacts and none chosen, validation stays
        // blocked.
        contact == null && contacts?.isNotEmpty() == true -> "Choisissez le contact"
        else -> null
    }

    // Each change of recherche cancels the running effect, including during its delay, so only
    // text left unchanged for 300 ms reaches the API. An empty search is sent at once.
    LaunchedEffect(recherche, rechargement) {
        // Petite attente pendant la saisie avant de relancer la recherche.
        if (recherche.isNotEmpty()) delay(300)
        // Reset to loading before the call, so results for older text are not shown while the new
        // ones load.
        fournisseurs = EtatListe.Chargement
        fournisseurs = charger { CcpuApi.listeFournisseurs(recherche) }
    }

    // Keyed on the id rather than the object, so choosing the same supplier again does not trigger
    // a refetch.
    LaunchedEffect(fournisseur?.id, rechargement) {
        // Everything is cleared first, so the previous supplier's contact can never be validated
        // with the new supplier, and manquant shows loading meanwhile.
        contacts = null
        erreurContacts = null
        contact = null
        // With no supplier the effect stops here, leaving contacts null, so manquant asks for a
        // supplier.
        val f = fournisseur ?: return@LaunchedEffect
        try {
            val tous = CcpuApi.contactsFournisseur(f.id)
            // Les inactifs restent proposés quand ce sont ceux sur lesquels la
            // commande est déjà positionnée.
            val selectionnables = tous.filter {
                // Because && binds tighter than ||, a contact is kept if it is active, or if it is
                // the current contact of the current supplier. An inactive contact under a newly
                // chosen supplier is dropped.
                it.actif || fournisseurActuel != null && f.id == fournisseurActuel.id &&
                    it.idContact == idContactActuel
            }
            contacts = selectionnables
            // On ne présélectionne que ce qui est sans ambiguïté possible : le
            // contact déjà retenu, ou l'unique contact du fournisseur.
            contact = selectionnables.firstOrNull {
                // Preselects the current contact while the supplier is unchanged, otherwise the
                // sole contact if exactly one remains. With three selectable contacts and none
                // current, contact stays null and the user must pick.
                fournisseurActuel != null && f.id == fournisseurActuel.id && it.idContact == idContactActuel
            } ?: selectionnables.singleOrNull()
        } catch (e: CancellationException) {
            // Cancellation raised when a key changes mid-request is rethrown, so it ends the
            // coroutine instead of appearing as a contacts error.
            throw e
        } catch (e: Throwable) {
            // Falls back from the message to the class name and then to a fixed text, so the error
            // state always has something to show.
            erreurContacts = e.message ?: e::class.simpleName ?: "Erreur inconnue"
        }
    }

    // Once complete, the footer joins the supplier and contact with a middle dot. The enabled
    // button passes contact, which can be null only when the supplier has no selectable contacts.
    DialogShell(
        title = titre,
        subtitle = sousTitre,
        icon = AppIcons.`package`,
        onDismiss = onDismiss,
        maxWidth = 1000.dp,
        footer = {
            Text(
                text = manquant ?: listOfNotNull(fournisseur?.libelle, contact?.nomAvecCivilite).joinToString(" · "),
                modifier = Modifier.weight(1f),
                color = if (tentative && manquant != null) danger else textSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.width(12.dp))
            SoftButton(label = "Annuler", onClick = onDismiss, color = textSecondary, background = surfaceSoft)
            fournisseur?.takeIf { manquant == null }?.let { f ->
                GradientButton(label = libelleValider, icon = AppIcons.check, onClick = { onValider(f, contact) })
            } ?: SoftButton(
                label = libelleValider,
                color = textMuted,
                background = surfaceSoft,
                icon = AppIcons.check,
                onClick = { tentative = true },
            )
        },
    ) {
        // Au-delà de 780 dp, les deux blocs se placent côte à côte ; sinon l'un
        // sous l'autre.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Measures the width actually offered to the content; side by side, the supplier list
            // also gets 430 dp of height instead of 280 dp.
            val wide = maxWidth > 780.dp

            // Both blocks take a Modifier, so the same content can be given weight(1f) in a Row or
            // fillMaxWidth in a Column.
            val blocFournisseur: @Composable (Modifier) -> Unit = { m ->
                FormSection(
                    titre = "Fournisseur",
                    icone = AppIcons.`package`,
                    accent = teal,
                    accentSoft = tealSoft,
                    modifier = m,
                ) {
                    SearchField(recherche, { recherche = it }, "Rechercher un fournisseur…", Modifier.fillMaxWidth())
                    // Selecting only sets fournisseur, and the contact effect reacts to the id
                    // change. The empty message quotes the trimmed search text.
                    ListeSelection(
                        etat = fournisseurs,
                        selection = fournisseur,
                        onSelect = { fournisseur = it },
                        onReessayer = { rechargement++ },
                        vide = if (recherche.isBlank()) "Aucun fournisseur" else "Aucun fournisseur ne correspond à « ${recherche.trim()} »",
                        hauteur = if (wide) 430.dp else 280.dp,
                    )
                    // The warning follows the current selection, including a flagged supplier
                    // passed in as fournisseurActuel.
                    fournisseur?.takeIf { it.sousSurveillance }?.let { AvertissementSurveillance(it.libelle) }
                }
            }

            val blocContact: @Composable (Modifier) -> Unit = { m ->
                FormSection(
                    titre = "Contact",
                    icone = AppIcons.user,
                    accent = primary,
                    accentSoft = primarySoft,
                    modifier = m,
                ) {
                    // Copied into a local val so the smart cast to non-null holds inside the when
                    // branches.
                    val liste = contacts
                    when {
                        fournisseur == null -> Indication("Choisissez d'abord un fournisseur")
                        else -> {
                            // Contacts are converted to the same EtatListe form as suppliers, with
                            // an error taking priority over loading.
                            val etat: EtatListe = when {
                                erreurContacts != null -> EtatListe.Erreur(erreurContacts ?: "")
                                liste == null -> EtatListe.Chargement
                                else -> EtatListe.Prete(liste.map {
                                    ElementReference(it.idContact ?: 0L, it.nomAvecCivilite)
                                })
                            }
                            // Shown only when there is something to choose but nothing is chosen,
                            // meaning the preselection found no single answer.
                            if (contact == null && !liste.isNullOrEmpty()) Text(
                                "Ce fournisseur a plusieurs contacts : cliquez sur celui à retenir.",
                                color = if (tentative) danger else textSecondary,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // The selection uses the same id conversion as the list, so chips
                            // match by id. A tap maps back to the first contact in liste with that
                            // idContact.
                            Pastilles(
                                etat = etat,
                                selection = contact?.let { ElementReference(it.idContact ?: 0L, it.nomAvecCivilite) },
                                onSelect = { sel ->
                                    contact = liste?.firstOrNull { it.idContact == sel.id }
                                },
                                onReessayer = { rechargement++ },
                                vide = "Aucun contact enregistré pour ce fournisseur",
                            )
                            // Rappel de l'adresse e-mail du contact retenu.
                            contact?.email?.takeIf { it.isNotBlank() }?.let {
                                // Shown only when the chosen contact has a non-blank address.
                                Text(it, color = textSecondary, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }

            if (wide) {
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    blocFournisseur(Modifier.weight(1f))
                    blocContact(Modifier.weight(1f))
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    blocFournisseur(Modifier.fillMaxWidth())
                    blocContact(Modifier.fillMaxWidth())
                }
            }
        }
    }
}
