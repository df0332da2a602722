/*
 * Lays out the fiche edit form as two stacked sections, identification then ordering and delivery,
 * and handles edits to the repère field. The caller owns every MutableState. The same diametre,
 * nuanceCode, quantiteText, nuance and existingItems holders go into both sections, so a value
 * changed in one section is what the other reads when it next recomposes. Neither function holds
 * state of its own; they only write into the states they are given.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Row
import com.quaneza.atelierpresto.model.LigneCommande
import com.quaneza.atelierpresto.model.NuanceTigeEcrou
import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.model.TigeEcrouItem
import kotlinx.coroutines.CoroutineScope

// Form sections for identification, ordering and delivery.
@Suppress("FunctionName")
@Composable
internal fun formSections(
  isNew: Boolean,
  repereDuplicate: Boolean,
  isTigesEcrous: Boolean,
  repere: MutableState<String>,
  diametre: MutableState<String>,
  longueur: MutableState<String>,
  quantiteText: MutableState<String>,
  site: MutableState<SiteImputation>,
  isEcrou: Boolean,
  nuanceCode: MutableState<NuanceTigeEcrou>,
  existingItems: List<TigeEcrouItem>,
  nuance: MutableState<String>,
  valeurLot: Double,
  scope: CoroutineScope,
  noCommande: MutableState<String>,
  commandeMessage: MutableState<Pair<Boolean, String>?>,
  commandeLoading: MutableState<Boolean>,
  type: MutableState<String>,
  prixHtUniteText: MutableState<String>,
  noExpeditionBl: MutableState<String>,
  dateCommande: MutableState<String>,
  dateLivraison: MutableState<String>,
  lignesAChoisir: MutableState<List<LigneCommande>?>,
  noCoulee: MutableState<String>,
  modifier: Modifier,
) {
  // Children are spaced 12 dp apart, so the two sections keep a fixed gap whatever their height.
  Column(
    modifier = modifier,
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    FormSection(
      title = "Identification",
      icon = AppIcons.hash,
      accent = Primary,
      accentSoft = PrimarySoft,
      modifier = Modifier.fillMaxWidth(),
    ) {
      // isNew and repereDuplicate arrive as plain values, so they are computed by the caller and
      // not re-derived here.
      Row { typeSegmentedControl(type, nuanceCode, nuance, existingItems) }
      FormRow { dimensionFields(repere, diametre, longueur, quantiteText, isNew, isTigesEcrous) }
      FormRow { ImputationNuanceRow(site, isEcrou, nuanceCode, existingItems, nuance) }
      FormField("Nuance / norme", nuance.value, { nuance.value = it }, Modifier.fillMaxWidth())
      if (!isNew && repereDuplicate) DuplicateWarning()
    }
    FormSection(
      title = "Commande & livraison",
      icon = AppIcons.calendar,
      accent = Accent,
      accentSoft = AccentSoft,
      modifier = Modifier.fillMaxWidth(),
    ) {
      // valeurLot is a plain Double, so this section sees the caller's value as of this
      // recomposition and not a live state.
      commandeSection(
        valeurLot = valeurLot,
        existingItems = existingItems,
        scope = scope,
        isTigesEcrous = isTigesEcrous,
        noCommande = noCommande,
        commandeMessage = commandeMessage,
        commandeLoading = commandeLoading,
        type = type,
        diametre = diametre,
        nuanceCode = nuanceCode,
        quantiteText = quantiteText,
        prixHtUniteText = prixHtUniteText,
        noExpeditionBl = noExpeditionBl,
        dateCommande = dateCommande,
        dateLivraison = dateLivraison,
        nuance = nuance,
        lignesAChoisir = lignesAChoisir,
        noCoulee = noCoulee,
      )
    }
  }
}

// A reference typed by hand is marked as manually entered.
private fun onRepereChange(repere: MutableState<String>, repereManual: MutableState<Boolean>, it: String) {
  // The flag is set on every call, even when the new text is empty or unchanged, so any edit
  // through this handler counts as manual.
  repere.value = it
  repereManual.value = true
}
