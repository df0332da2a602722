/*
 * Private Compose helpers for the dialog that edits a tiges/écrous item: a type selector, the
 * dimension input row, the footer with print, cancel and save buttons, and handlers for site and
 * nuance choices. Every field is a MutableState owned by the caller and passed down. These helpers
 * read and write that state only through small accessor functions. As a result, the footer's print
 * and save actions see whatever the type, dimension and selection controls last wrote.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.quaneza.atelierpresto.model.NuanceTigeEcrou
import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.model.TigeEcrouItem
import kotlinx.coroutines.CoroutineScope

/**
 * Offers three fixed type codes. A selection goes to onTypeSelected together with both nuance
 * states and the existing items, so that handler can update the nuance fields along with the type.
 */
@Composable
internal fun RowScope.typeSegmentedControl(type: MutableState<String>, nuanceCode: MutableState<NuanceTigeEcrou>, nuance: MutableState<String>, existingItems: List<TigeEcrouItem>) {
    SegmentedControl(
        options = listOf("ECROUS", "TIGES", "TIGES_ECROUS"),
        selected = type.value,
        label = ::typeLabel,
        onSelect = { onTypeChanged(type, nuanceCode, existingItems, nuance, it) }
    )
}

/**
 * Builds the footer row: the label button on the left, then Annuler and Enregistrer. labelAction
 * and saveAction receive the same form states, so a printed label and a saved record are built
 * from the same inputs. Only the save path also gets the saving flag, the uploaded PDF and onSave.
 */
@Composable
internal fun RowScope.footerButtons(
    onPrintLabel: (suspend (TigeEcrouItem) -> Unit)?,
    scope: CoroutineScope,
    item: TigeEcrouItem?,
    effectiveRepere: String,
    isTigesEcrous: Boolean,
    quantite: Int,
    onDismiss: () -> Unit,
    onSave: suspend (TigeEcrouItem, ByteArray?) -> Unit,
    labelState: MutableState<String?>,
    saveError: MutableState<String?>,
    noCommande: MutableState<String>,
    dateCommande: MutableState<String>,
    dateLivraison: MutableState<String>,
    site: MutableState<SiteImputation>,
    nuance: MutableState<String>,
    nuanceCode: MutableState<NuanceTigeEcrou>,
    diametre: MutableState<String>,
    longueur: MutableState<String>,
    noExpeditionBl: MutableState<String>,
    noCoulee: MutableState<String>,
    prixHtUniteText: MutableState<String>,
    type: MutableState<String>,
    certifFileName: MutableState<String>,
    saving: MutableState<Boolean>,
    uploadedPdf: MutableState<ByteArray?>
) {
    // "…" marks a print in progress; any other non-null state is shown as is.
    val labelText = when (val state = labelState.value) {
        null -> "Imprimer l'étiquette"
        "…" -> "Impression…"
        else -> state
    }
    // The check icon appears only when the state is exactly "Étiquette envoyée". Any other text,
    // such as the in-progress mark or a message, keeps the printer icon. The click handler comes
    // from PrintLabelAction, which is built again on every recomposition.
    if (item != null) SoftButton(
        text = labelText,
        tint = statusConformeText,
        background = mintSoft,
        icon = if (labelState.value == "Étiquette envoyée") AppIcons.check else AppIcons.printer,
        onClick = PrintLabelAction(
                scope = scope, labelState = labelState, saveError = saveError,
                onPrintLabel = onPrintLabel, item = item,
                effectiveRepere = effectiveRepere,
                isTigesEcrous = isTigesEcrous, quantite = quantite,
                noCommande = noCommande,
                dateCommande = dateCommande, dateLivraison = dateLivraison,
                site = site, nuance = nuance, nuanceCode = nuanceCode,
                diametre = diametre,
                longueur = longueur,
                noExpeditionBl = noExpeditionBl, noCoulee = noCoulee,
                prixHtUniteText = prixHtUniteText, type = type,
                certifFileName = certifFileName
            )
            )
    // A weight of 1f takes all leftover width, which pushes Annuler and Enregistrer to the end of
    // the row.
    Spacer(Modifier.weight(1f))
    SoftButton("Annuler", tint = textSecondary, background = surfaceSoft, onClick = onDismiss)
    // The text shows "Enregistrement…" while isSaving reports true. saveAction gets the saving
    // state, so it can drive this label.
    GradientButton(
        text = if (saving.value) "Enregistrement…" else "Enregistrer",
        icon = AppIcons.check,
        onClick = SaveAction(
                scope = scope, saving = saving,
                dateCommande = dateCommande, dateLivraison = dateLivraison,
                saveError = saveError, item = item,
                effectiveRepere = effectiveRepere,
                isTigesEcrous = isTigesEcrous, quantite = quantite,
                noCommande = noCommande,
                site = site, nuance = nuance, nuanceCode = nuanceCode,
                diametre = diametre,
                longueur = longueur,
                noExpeditionBl = noExpeditionBl, noCoulee = noCoulee,
                prixHtUniteText = prixHtUniteText, type = type,
                certifFileName = certifFileName,
                onSave = onSave, uploadedPdf = uploadedPdf
            )
            )
}

/**
 * Fields share the row by weight. A full row sums to 4.1, so Repère gets 1.6/4.1, about 39%. A new
 * item without Longueur has only Diamètre and Quantité, 0.8 and 0.9, so Diamètre takes about 47%.
 */
@Composable
internal fun RowScope.dimensionFields(
    repere: MutableState<String>,
    diametre: MutableState<String>,
    longueur: MutableState<String>,
    quantiteText: MutableState<String>,
    isNew: Boolean,
    isTigesEcrous: Boolean
) {
    // The Repère field shows only for an existing item, so a new item never exposes it here.
    if (!isNew) {
        FormField(
            label = "Repère", value = repere.value, onChange = { repere.value = it },
            modifier = Modifier.weight(1.6f), mono = true
        )
    }
    FormField(
        label = "Diamètre", value = diametre.value, onChange = { diametre.value = it },
        modifier = Modifier.weight(0.8f), unit = "M", mono = true
    )
    // Longueur appears only for the combined tiges-écrous type, and its unit is millimetres.
    if (isTigesEcrous) {
        FormField(
            label = "Longueur", value = longueur.value, onChange = { longueur.value = it },
            modifier = Modifier.weight(0.8f), unit = "mm", mono = true
        )
    }
    // Quantité is edited as text through quantiteText, with "pcs" shown as its unit.
    FormField(
        label = "Quantité", value = quantiteText.value, onChange = { quantiteText.value = it },
        modifier = Modifier.weight(0.9f), unit = "pcs"
    )
}

internal fun siteLabel(site: SiteImputation): String = site.label

/**
 * Kept as a plain function so a selector can call it with both the state and the chosen site.
 */
internal fun onSiteSelected(site: MutableState<SiteImputation>, imputation: SiteImputation) { site.value = imputation }

/**
 * The code is stored first. Then the nuance text is replaced with normeFor's result for that code
 * and the existing items, so choosing a nuance overwrites any text typed earlier.
 */
internal fun onNuanceSelected(n: NuanceTigeEcrou, nuanceCode: MutableState<NuanceTigeEcrou>, nuance: MutableState<String>, existingItems: List<TigeEcrouItem>) {
    nuanceCode.value = n
    nuance.value = normeFor(existingItems, n)
}
