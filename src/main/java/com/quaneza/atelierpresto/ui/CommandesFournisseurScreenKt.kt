/*
 * Helpers for a supplier-order screen that read and write Compose state holders owned by the
 * caller, so no function here keeps state of its own. The search fields write to the number,
 * supplier and affaire filter states, and raz clears all of them at once. Creating, saving and
 * opening an order hand the whole updated list to onCommandesChange rather than a change. Orders
 * whose id starts with "cmd-api-" are opened in a coroutine, guarded by the ouvertureEnCours flag,
 * whose setter is visible outside this file.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import com.quaneza.atelierpresto.localDateTimeFr
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.ContactFournisseur
import com.quaneza.atelierpresto.model.StatutCommandeFournisseur
import com.quaneza.atelierpresto.model.Utilisateur
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun setFournisseursConnus(fournisseursConnus: MutableState<List<String>>, list: List<String>) { fournisseursConnus.value = list }
/**
 * Returns the filters to their unfiltered state: empty texts, "mes commandes" off and no status
 * chosen.
 */
internal fun raz(rechNumero: MutableState<String>, rechFournisseur: MutableState<String>, rechAffaire: MutableState<String>, queMesCommandes: MutableState<Boolean>, filtreStatut: MutableState<StatutCommandeFournisseur?>) {
    rechNumero.value = ""
    rechFournisseur.value = ""
    rechAffaire.value = ""
    queMesCommandes.value = false
    filtreStatut.value = null
}
private fun getChoixNouvelle(choixNouvelle: MutableState<Boolean>): Boolean = choixNouvelle.value
private fun setChoixNouvelle(choixNouvelle: MutableState<Boolean>, valeur: Boolean) { choixNouvelle.value = valeur }
internal fun nouvelleCommande(choixNouvelle: MutableState<Boolean>) { setChoixNouvelle(choixNouvelle, true) }
private fun getAOuvrir(aOuvrir: MutableState<CommandeFournisseur?>): CommandeFournisseur? = aOuvrir.value
private fun setAOuvrir(aOuvrir: MutableState<CommandeFournisseur?>, fournisseur: CommandeFournisseur?) { aOuvrir.value = fournisseur }
/**
 * Builds the new order from the dialog choice. For idCommande 42 this gives id "cmd-api-42" and
 * numero 42. The prefix sends it down the API branch of onOuvrirCommande. toInt keeps only the low
 * 32 bits of the Long.
 */
internal fun commandeCreee(
    utilisateur: Utilisateur?,
    onCommandesChange: (List<CommandeFournisseur>) -> Unit,
    commandes: List<CommandeFournisseur>,
    choixNouvelle: MutableState<Boolean>,
    aOuvrir: MutableState<CommandeFournisseur?>,
    idCommande: Long,
    choix: ChoixNouvelleCommande,
) {
    // Without a user the author is an empty string, and a null contact gives an empty contact
    // label. New orders always start in EN_REDACTION.
    val creee = CommandeFournisseur(
        id = "cmd-api-$idCommande",
        numero = idCommande.toInt(),
        fournisseur = choix.fournisseur.libelle,
        date = localDateTimeFr().first,
        redacteur = utilisateur?.nomComplet ?: "",
        statut = StatutCommandeFournisseur.EN_REDACTION,
        affectation = choix.affectation.libelle,
        imputation = choix.imputation.libelle,
        contact = ContactFournisseur(choix.contact?.libelle ?: ""),
        references = choix.references,
    )
    // Retirer une éventuelle commande de même id (évite le doublon dans la liste).
    setChoixNouvelle(choixNouvelle, false)
    onCommandesChange(listOf(creee) + commandes.filterNot { it.id == creee.id })
    // Set last, so the order opened is the one already in the list just passed to
    // onCommandesChange.
    setAOuvrir(aOuvrir, creee)
}
/**
 * Upsert by id. A known order is replaced where it stands, so [a, b] saved with b's id gives [a,
 * c]. An unknown one is put first, giving [c, a, b]. The saved order then becomes the selection.
 */
internal fun enregistrer(onCommandesChange: (List<CommandeFournisseur>) -> Unit, commandes: List<CommandeFournisseur>, selectionId: MutableState<String?>, c: CommandeFournisseur) {
    val mise: List<CommandeFournisseur> = if (commandes.any { x: CommandeFournisseur -> x.id == c.id }) {
        commandes.map { x: CommandeFournisseur ->
            if (x.id == c.id) {
                c
            } else {
                x
            }
        }
    } else {
        listOf(c) + commandes
    }
    onCommandesChange(mise)
    selectionId.value = c.id
}
private fun getOuvertureEnCours(ouvertureEnCours: MutableState<Boolean>): Boolean = ouvertureEnCours.value
internal fun setOuvertureEnCours(ouvertureEnCours: MutableState<Boolean>, valeur: Boolean) { ouvertureEnCours.value = valeur }
private fun ligneCommandeHovered(hovered: State<Boolean>): Boolean = hovered.value
private fun ligneCommandeBg(bg: State<Color>): Color = bg.value
private fun boutonMesCommandesFond(fond: State<Color>): Color = fond.value
private fun boutonMesCommandesTexte(texte: State<Color>): Color = texte.value
/**
 * Removes only plain spaces: "Dupont SA" becomes "DupontSA". Tabs and other whitespace are kept.
 */
private fun suggestionsFournisseursCle(n: String): String = n.replace(" ", "")
internal fun onOuvrirCommande(
    scope: CoroutineScope, selectionId: MutableState<String?>, fiche: MutableState<CommandeFournisseur?>, ouvertureEnCours: MutableState<Boolean>, onCommandesChange: (List<CommandeFournisseur>) -> Unit, erreur: MutableState<String?>, commandesActuelles: State<List<CommandeFournisseur>>, c: CommandeFournisseur,
) {
    // The row is selected before any branch, so it is highlighted even when the opening request is
    // ignored.
    selectionId.value = c.id
    // Orders without the API prefix are shown right away from the list, with no coroutine.
    if (!c.id.startsWith("cmd-api-")) {
        fiche.value = c
        return
    }
    // Une ouverture est déjà en cours : on ignore la demande.
    if (getOuvertureEnCours(ouvertureEnCours)) {
        return
    }
    // The flag is raised synchronously, before launch. A second click that comes before the
    // coroutine runs is then stopped by the guard above.
    setOuvertureEnCours(ouvertureEnCours, true)
    scope.launch { ouvrirCommande(c, onCommandesChange, erreur, commandesActuelles, fiche, ouvertureEnCours) }
}
private fun onSelectionnerCommande(selectionId: MutableState<String?>, it: CommandeFournisseur) { selectionId.value = it.id }
/**
 * Keeps only digits, so a typed "12a-3" is stored as "123".
 */
private fun onRechNumeroChange(rechNumero: MutableState<String>, it: String) { rechNumero.value = it.filter { c -> c.isDigit() } }
private fun onRechFournisseurChange(rechFournisseur: MutableState<String>, it: String) { rechFournisseur.value = it }
private fun onRechAffaireChange(rechAffaire: MutableState<String>, it: String) { rechAffaire.value = it }
@Composable
internal fun ChampRechNumero(rechNumero: MutableState<String>, m: Modifier) {
    FormField(
        libelle = "N° cde",
        valeur = rechNumero.value,
        onValeurChange = remember { { valeur: String -> onRechNumeroChange(rechNumero, valeur) } },
        modifier = m,
        clavier = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
}
@Composable
internal fun ChampRechFournisseur(rechFournisseur: MutableState<String>, fournisseursConnus: MutableState<List<String>>, m: Modifier) {
    SuggestionFormField(
        libelle = "Fournisseur",
        valeur = rechFournisseur.value,
        onValeurChange = remember { { valeur: String -> onRechFournisseurChange(rechFournisseur, valeur) } },
        suggestions = suggestionsFournisseurs(fournisseursConnus.value, rechFournisseur.value),
        modifier = m,
    )
}
@Composable
internal fun ChampRechAffaire(rechAffaire: MutableState<String>, m: Modifier) {
    FormField(
        libelle = "N° affaire",
        valeur = rechAffaire.value,
        onValeurChange = remember { { valeur: String -> onRechAffaireChange(rechAffaire, valeur) } },
        modifier = m,
    )
}
/**
 * Champ de saisie libre qui propose sous lui les [suggestions] ; un clic en reprend une, une
 * nouvelle frappe les fait réapparaître.
 */
@Composable
internal fun SuggestionFormField(libelle: String, valeur: String, onValeurChange: (String) -> Unit, suggestions: List<String>, modifier: Modifier = Modifier) {
    var masquees by remember { mutableStateOf(false) }
    Box(modifier) {
        FormField(libelle = libelle, valeur = valeur, onValeurChange = { masquees = false; onValeurChange(it) }, modifier = Modifier.fillMaxWidth())
        // The menu does not take the focus, so typing goes on in the field while it is shown.
        DropdownMenu(
            expanded = !masquees && suggestions.isNotEmpty() && suggestions != listOf(valeur),
            onDismissRequest = { masquees = true },
            modifier = Modifier.heightIn(max = 320.dp).background(surfaceCard),
            properties = PopupProperties(focusable = false),
        ) {
            suggestions.forEach { s ->
                DropdownMenuItem(text = { Text(s, color = textPrimary, fontSize = 13.sp) }, onClick = { masquees = true; onValeurChange(s) })
            }
        }
    }
}
