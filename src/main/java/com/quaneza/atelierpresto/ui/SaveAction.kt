/*
 * Bundles one item's edit-form state, the onSave callback and the uploadedPdf holder into a
 * callable that takes no arguments. The item, effectiveRepere, isTigesEcrous and quantite values
 * are frozen at construction. The saving flag, saveError and the fields are passed to save as
 * holders, so it sees their values at call time rather than at construction.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState

import com.quaneza.atelierpresto.model.NuanceTigeEcrou
import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.model.TigeEcrouItem

import kotlinx.coroutines.CoroutineScope

/** Déclenche l'enregistrement de l'item via le callback [onSave]. */
internal class SaveAction(
  private val scope: CoroutineScope,
  private val saving: MutableState<Boolean>,
  private val dateCommande: MutableState<String>,
  private val dateLivraison: MutableState<String>,
  private val saveError: MutableState<String?>,
  private val item: TigeEcrouItem?,
  private val effectiveRepere: String,
  private val isTigesEcrous: Boolean,
  private val quantite: Int,
  private val noCommande: MutableState<String>,
  private val site: MutableState<SiteImputation>,
  private val nuance: MutableState<String>,
  private val nuanceCode: MutableState<NuanceTigeEcrou>,
  private val diametre: MutableState<String>,
  private val longueur: MutableState<String>,
  private val noExpeditionBl: MutableState<String>,
  private val noCoulee: MutableState<String>,
  private val prixHtUniteText: MutableState<String>,
  private val type: MutableState<String>,
  private val certifFileName: MutableState<String>,
  private val onSave: suspend (TigeEcrouItem, ByteArray?) -> Unit,
  private val uploadedPdf: MutableState<ByteArray?>
) : () -> Unit {
  override fun invoke() {
    // Values are forwarded by position in the constructor's order. With this many
    // MutableState<String> parameters, a misplaced one compiles unnoticed and saves the wrong
    // field.
    save(
      scope, saving, dateCommande, dateLivraison, saveError, item, effectiveRepere,
      isTigesEcrous, quantite, noCommande, site, nuance, nuanceCode, diametre, longueur,
      noExpeditionBl, noCoulee, prixHtUniteText, type, certifFileName, onSave, uploadedPdf
    )
  }
}
