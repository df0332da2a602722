/*
 * Builds a row with two equal-width columns, one to pick the imputation site and one to pick the
 * nuance from horizontally scrolling pills. State lives in the MutableState delegates the caller
 * passes in. The selectedSite and selectedNuance helpers read it on each recomposition, and
 * onSiteSelected and onNuanceClicked write it. The existingItems list and nuanceDelegate are only
 * passed on to onNuanceClicked.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaneza.atelierpresto.nuanceColor
import com.quaneza.atelierpresto.model.NuanceTigeEcrou
import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.model.TigeEcrouItem

// Members used below and declared elsewhere in this file:
// private fun selectedSite(siteDelegate: MutableState<SiteImputation>): SiteImputation
// private fun selectedNuance(nuanceCodeDelegate: MutableState<NuanceTigeEcrou>): NuanceTigeEcrou
// private fun siteLabel(site: SiteImputation): String
// private fun onSiteSelected(siteDelegate: MutableState<SiteImputation>, site: SiteImputation): Unit
// private fun onNuanceClicked(nuance: NuanceTigeEcrou, nuanceCodeDelegate: MutableState<NuanceTigeEcrou>, existingItems: List<NuanceTigeEcrou>, nuanceDelegate: MutableState<NuanceTigeEcrou>): Unit

// ─── Imputation & nuance ──────────────────────────────────────────────────
@Composable
internal fun RowScope.ImputationNuanceRow(
    siteDelegate: MutableState<SiteImputation>,
    isEcrou: Boolean,
    nuanceCodeDelegate: MutableState<NuanceTigeEcrou>,
    existingItems: List<TigeEcrouItem>,
    nuanceDelegate: MutableState<String>
) {
                // Giving both columns weight(1f) splits the parent row's width evenly, which is
                // why the function needs a RowScope receiver.
                Column(Modifier.weight(1f)) {
                    Text("Imputation", color = textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    // The options are every SiteImputation entry in declaration order, and each
                    // tap hands the chosen site and the same siteDelegate to onSiteSelected.
                    SegmentedControl(SiteImputation.entries, siteDelegate.value, label = { siteLabel(it) },
                        onSelected = { onSiteSelected(siteDelegate, it) })
                }
                Column(Modifier.weight(1f)) {
                    Text("Nuance", color = textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    // With horizontalScroll the pills can overflow the column width, and
                    // rememberScrollState keeps the scroll offset across recompositions.
                    Row(
                        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The current nuance is listed first when it is not one of the type's nuances.
                        val nuancesList = NuanceTigeEcrou.forType(isEcrou).let { list -> if (nuanceCodeDelegate.value in list) list else listOf(nuanceCodeDelegate.value) + list }
                        // If forType returns [A, B] and the selection is C, the list becomes [C,
                        // A, B], so the selected pill is always shown. The index is ignored.
                        nuancesList.forEachIndexed { _, n ->
                            val nc = n.code
                            // Each pill shows the nuance code and counts as selected by equality
                            // with selectedNuance. On click it passes n, both delegates and
                            // existingItems to onNuanceClicked.
                            FilterPill(
                                label = nc,
                                selected = nuanceCodeDelegate.value == n,
                                onClick = { onNuanceSelected(n, nuanceCodeDelegate, nuanceDelegate, existingItems) },
                                accent = nuanceColor(n)
                            )
                        }
                    }
                }
}
