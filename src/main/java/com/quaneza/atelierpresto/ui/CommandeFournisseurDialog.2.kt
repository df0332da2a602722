/*
 * Renders the supplier-order header section and a modal for editing or viewing its observations.
 * BlocEnTete resolves the selected assignment and a help text, then passes them to the section
 * content with the state object that opens the observations dialog. ObservationsDialog edits a
 * local text copy that its actions and body helpers share.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.model.CommandeFournisseur

// ---------------- Bloc : en-tête de la commande fournisseur ----------------

@Composable
internal fun BlocEnTete(
    c: CommandeFournisseur,
    modifiable: Boolean,
    symbole: String,
    listes: ListesEnTete,
    onChange: (CommandeFournisseur) -> Unit,
) {
    // Affectation : recherche par identifiant, sinon par libellé.
    val sel = listes.affectations.firstOrNull { it.id == c.references.idAffectation }
        ?: listes.affectations.firstOrNull {
            // The label fallback applies only when the stored label is not blank, and compares it
            // trimmed and case-insensitive, so " Atelier " matches "atelier".
            c.affectation.isNotBlank() && it.libelle.equals(c.affectation.trim(), ignoreCase = true)
        }

    // Loading takes precedence over an error, and the text is null when neither applies.
    val aide = when {
        listes.chargement -> "Chargement\u2026"
        listes.erreur != null -> "Liste indisponible : ${listes.erreur}"
        else -> null
    }

    // The state object itself goes to the section content so it can set the flag that shows the
    // dialog below.
    val observationsOuvertesState = remember { mutableStateOf(false) }
    var observationsOuvertes by observationsOuvertesState

    FormSection("Commande", AppIcons.file, Primary, PrimarySoft, Modifier.fillMaxWidth()) {
        blocEnTete(this, c, onChange, modifiable, sel, listes, aide, symbole, observationsOuvertesState)
    }

    // Both callbacks are remembered. The validation callback is keyed on c and onChange, so it
    // always applies the change to the current order.
    if (observationsOuvertes) {
        ObservationsDialog(
            c.observations,
            "de la commande",
            !modifiable,
            remember(c, onChange) {
                { v -> onChange(c.copy(observations = v)) }
            },
            remember { { observationsOuvertes = false } },
        )
    }
}


/**
 * Edits stay in a local copy, and the caller only receives the text through onValider.
 */
@Composable
fun ObservationsDialog(
    valeur: String,
    complement: String,
    readOnly: Boolean,
    onValider: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // With no key, the copy is seeded from valeur only once while the dialog stays composed.
    val texte = remember { mutableStateOf(valeur) }
    // The subtitle switches between consultation and modification according to readOnly.
    DialogShell(
        "Observations",
        if (readOnly) "Consultation des observations $complement" else "Modification des observations $complement",
        AppIcons.file, onDismiss, maxWidth = 760.dp, maxHeight = 640.dp,
        footer = { boutonsPied(readOnly, onDismiss, onValider, texte) },
    ) {
        champObservations(readOnly, texte)
    }
}
