/*
 * Helpers for the supplier screen, which work only through MutableState holders that the caller
 * passes in. The save handler merges a supplier into the displayed list, selects it and bumps a
 * reload counter. Two composables show the address and the observation. The contact helpers store
 * the chosen contact in the caller's state.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.ContactMail
import com.quaneza.atelierpresto.model.Fournisseur

/** Insère ou remplace le fournisseur sauvegardé dans la liste affichée, puis recharge. */
internal fun onFournisseurSaved(
    fournisseurs: MutableState<List<Fournisseur>?>,
    selection: MutableState<Fournisseur?>,
    rechargement: MutableState<Int>,
    f: Fournisseur,
) {
    // If the list is still null, it stays null, because let is skipped. A save made before any
    // list is loaded adds nothing.
    fournisseurs.value = fournisseurs.value
        ?.let { liste ->
            if (liste.any { it.id == f.id })
                // Every entry with a matching id is replaced where it stands, so the list order is
                // kept.
                liste.map { if (it.id == f.id) f else it }
            else
                liste + f
        }
    selection.value = f
    // Incrementing always yields a new value, so anything that observes the counter reacts even
    // when the same supplier is saved twice.
    rechargement.value += 1
}

/** Adresse du fournisseur : adresse, localité et pays non vides, une ligne chacun. */
@Composable
internal fun AdressesFournisseur(f: Fournisseur) {
    // Blank parts are dropped. For example, a blank locality leaves two lines: the address and the
    // country.
    val lignes = listOf(f.adresse, f.localite, f.pays).filter { it.isNotBlank() }
    if (lignes.isEmpty()) {
        Text("Aucune adresse enregistrée", color = textMuted, fontSize = 13.sp)
    } else {
        Text(
            text = lignes.joinToString("\n"),
            color = textDark,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
    }
}

/**
 * Observation du fournisseur, sélectionnable et défilante au-delà de 120 dp.
 */
@Composable
internal fun ObservationFournisseur(f: Fournisseur) {
    // The height is capped at 120 dp, and a longer observation scrolls inside the box instead of
    // growing it.
    Box(
        modifier = Modifier
            .heightIn(max = 120.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        SelectionContainer {
            Text(
                text = f.observation,
                color = textDark,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
        }
    }
}

// ---------------- Contacts mail ----------------

/**
 * Ouvre le formulaire de contact sur le contact choisi.
 */
private fun editerContact(
    c: ContactMail,
    contactEdite: MutableState<ContactMail?>,
    formulaireContact: MutableState<Boolean>,
) {
    contactEdite.value = c
    formulaireContact.value = true
}

private fun demanderSuppressionContact(
    c: ContactMail,
    contactASupprimer: MutableState<ContactMail?>,
) {
    // Only records the contact; no deletion happens here.
    contactASupprimer.value = c
}
