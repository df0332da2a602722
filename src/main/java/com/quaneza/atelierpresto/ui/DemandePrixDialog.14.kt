/*
 * Builds parts of a price-request form in Compose: a header row of fields, two counter tiles and a
 * button that expands the observations. Each edit passes a copy of DemandePrix with one field
 * replaced to onChange, so the caller holds the state. The lecture flag is passed down to every
 * field, and tentative turns on the error for the required field.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.model.DemandePrix

/** Ligne "Objet · Affaire · Réponse souhaitée" de l'en-tête de la demande. */
@Composable
internal fun RowScope.ligneObjetAffaireDate(
    c: DemandePrix,
    onChange: (DemandePrix) -> Unit,
    lecture: Boolean,
    tentative: Boolean
) {
    // The error appears only once tentative is true and objet is blank, so "  " also counts as
    // missing.
    FormField(
        "Objet", c.objet, { onChange(c.copy(objet = it)) }, Modifier.weight(2f),
        isObligatoire = true,
        placeholder = "Ex. Joints spiralés DN50",
        error = if (tentative && c.objet.isBlank()) "Obligatoire" else null,
        lecture = lecture
    )
    // The weights 2, 1.1 and 1 split the row's width, so Objet takes 2/4.1, about 49%.
    FormField(
        "Affaire N°", c.affaire, { onChange(c.copy(affaire = it)) }, Modifier.weight(1.1f),
        placeholder = "N° ou nom de l'affaire",
        lecture = lecture
    )
    DateFormField(
        "Réponse souhaitée le", c.dateReponseSouhaitee,
        { onChange(c.copy(dateReponseSouhaitee = it)) }, Modifier.weight(1f),
        lecture = lecture, fondRempli = true
    )
}

/** Pastilles compteurs : lignes non vides et fournisseurs ayant reçu la demande. */
@Composable
internal fun RowScope.compteursLignes(c: DemandePrix, envoyees: Int) {
    // Lines marked vide are left out of the count.
    HighlightTile(
        "Lignes", c.lignes.count { !it.vide }.toString(), AppIcons.listeAPuces,
        primary, primarySoft, Modifier.weight(1f)
    )
    // With no suppliers a dash is shown instead of "0 / 0". With 2 sent out of 3 suppliers it
    // shows "2 / 3".
    HighlightTile(
        "Envoyée à",
        if (c.fournisseurs.isEmpty()) "—" else "$envoyees / ${c.fournisseurs.size}",
        AppIcons.mail, violet, violetSoft, Modifier.weight(1f)
    )
}

private fun onObservationsChange(onChange: (DemandePrix) -> Unit, c: DemandePrix, it: String) {
    onChange(c.copy(observations = it))
}

/** Bouton qui ouvre les observations en grand. */
@Composable
internal fun boutonObservations(
    lecture: Boolean,
    observationsOuvertes: MutableState<Boolean>
) {
    RoundIconButton(
        AppIcons.agrandir,
        { observationsOuvertes.value = true },
        if (lecture) "Afficher les observations" else "Ouvrir et modifier les observations",
        taille = 28.dp
    )
}
