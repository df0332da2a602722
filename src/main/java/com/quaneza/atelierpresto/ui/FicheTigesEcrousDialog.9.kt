/*
 * Two composable section bodies for an editing form, each of whose fields reads a MutableState
 * owned by the caller and writes every edit straight back into it. The caller's state is therefore
 * the single source of truth, and recomposition shows each change. Boolean flags decide which
 * fields appear, and fields in a FormRow use weight(1f) so visible ones share the width equally.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

// Contenu de la section identification : repère, dimensions, site, nuance
@Composable
internal fun ColumnScope.FicheTigesEcrousIdentificationSection(
    isNew: Boolean,
    repereDuplicate: Boolean,
    isTigesEcrous: Boolean,
    repere: MutableState<String>,
    diametre: MutableState<String>,
    longueur: MutableState<String>,
    quantiteText: MutableState<String>,
    site: MutableState<String>,
    isEcrou: Boolean,
    nuanceCode: MutableState<String>,
    existingItems: List<String>,
    nuance: MutableState<String>
) {
    FormRow {
        FormField("Repère *", repere.value, { repere.value = it }, Modifier.weight(1f))
        FormField("Diamètre", diametre.value, { diametre.value = it }, Modifier.weight(1f))
        // Length appears only when isTigesEcrous is true; otherwise three fields split the row.
        if (isTigesEcrous) {
            FormField("Longueur", longueur.value, { longueur.value = it }, Modifier.weight(1f))
        }
        FormField("Quantité", quantiteText.value, { quantiteText.value = it }, Modifier.weight(1f))
    }
    FormRow {
        FormField("Site", site.value, { site.value = it }, Modifier.weight(1f))
        // When isEcrou is false, Site fills the whole row alone; the code field also receives
        // existingItems.
        if (isEcrou) {
            FormField("Code nuance", nuanceCode.value, { nuanceCode.value = it }, Modifier.weight(1f),
                existingItems = existingItems)
        }
    }
    FormField("Nuance / norme", nuance.value, { nuance.value = it }, Modifier.fillMaxWidth())
    // Avertissement doublon repère, uniquement pour une fiche existante
    if (!isNew && repereDuplicate) {
        DuplicateWarning()
    }
}

// Contenu de la section commande : n° et dates
@Composable
internal fun ColumnScope.FicheTigesEcrousCommandeSection(
    noCommande: MutableState<String>,
    dateCommande: MutableState<String>,
    dateLivraison: MutableState<String>
) {
    // Number and dates stay raw strings here, with no parsing or date checking, so callers must
    // validate them.
    FormRow {
        FormField("N° commande", noCommande.value, { noCommande.value = it }, Modifier.weight(1f))
        FormField("Date commande", dateCommande.value, { dateCommande.value = it }, Modifier.weight(1f))
        FormField("Date livraison", dateLivraison.value, { dateLivraison.value = it }, Modifier.weight(1f))
    }
}
