/*
 * Packages everything needed to print one item's label into an object that can be called with no
 * arguments, so it fits wherever a () -> Unit is expected. The item, effectiveRepere,
 * isTigesEcrous and quantite values are fixed when the object is built, and changing them needs a
 * new instance. The form fields are kept as MutableState holders, so printLabel reads their
 * current contents when invoked.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState

import com.quaneza.atelierpresto.model.NuanceTigeEcrou
import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.model.TigeEcrouItem

import kotlinx.coroutines.CoroutineScope

/** Déclenche l'impression de l'étiquette de [item]. */
internal class PrintLabelAction(
  private val scope: CoroutineScope,
  private val labelState: MutableState<String?>,
  private val saveError: MutableState<String?>,
  private val onPrintLabel: (suspend (TigeEcrouItem) -> Unit)?,
  private val item: TigeEcrouItem,
  private val effectiveRepere: String,
  private val isTigesEcrous: Boolean,
  private val quantite: Int,
  private val noCommande: MutableState<String>,
  private val dateCommande: MutableState<String>,
  private val dateLivraison: MutableState<String>,
  private val site: MutableState<SiteImputation>,
  private val nuance: MutableState<String>,
  private val nuanceCode: MutableState<NuanceTigeEcrou>,
  private val diametre: MutableState<String>,
  private val longueur: MutableState<String>,
  private val noExpeditionBl: MutableState<String>,
  private val noCoulee: MutableState<String>,
  private val prixHtUniteText: MutableState<String>,
  private val type: MutableState<String>,
  private val certifFileName: MutableState<String>
) : () -> Unit {
  override fun invoke() {
    // Arguments go in by position, in the constructor's own order. Many share the type
    // MutableState<String>, so swapping two still compiles but mixes up the fields.
    printLabel(
      scope, labelState, saveError, onPrintLabel ?: return, item, effectiveRepere, isTigesEcrous,
      quantite, noCommande, dateCommande, dateLivraison, site, nuance, nuanceCode,
      diametre, longueur, noExpeditionBl, noCoulee, prixHtUniteText, type, certifFileName
    )
  }
}
