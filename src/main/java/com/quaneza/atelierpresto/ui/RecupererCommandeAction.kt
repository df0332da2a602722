/*
 * Wraps an order lookup keyed by noCommande as a callable that takes no arguments. The loading
 * flag, the result message, the pending line choice and the form fields it may fill all reach
 * recupererCommande as MutableState holders. The existingItems list and isTigesEcrous are fixed at
 * construction, so the lookup always sees the list given when this instance was created.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState

import com.quaneza.atelierpresto.model.LigneCommande
import com.quaneza.atelierpresto.model.NuanceTigeEcrou
import com.quaneza.atelierpresto.model.TigeEcrouItem

import kotlinx.coroutines.CoroutineScope

/** Déclenche la récupération des infos d'une commande à partir de [noCommande]. */
internal class RecupererCommandeAction(
  private val scope: CoroutineScope,
  private val noCommande: MutableState<String>,
  private val commandeMessage: MutableState<Pair<Boolean, String>?>,
  private val commandeLoading: MutableState<Boolean>,
  private val type: MutableState<String>,
  private val diametre: MutableState<String>,
  private val nuanceCode: MutableState<NuanceTigeEcrou>,
  private val isTigesEcrous: Boolean,
  private val quantiteText: MutableState<String>,
  private val prixHtUniteText: MutableState<String>,
  private val noExpeditionBl: MutableState<String>,
  private val dateCommande: MutableState<String>,
  private val dateLivraison: MutableState<String>,
  private val existingItems: List<TigeEcrouItem>,
  private val nuance: MutableState<String>,
  private val lignesAChoisir: MutableState<List<LigneCommande>?>
) : () -> Unit {
  override fun invoke() {
    // Unlike the print and save actions, nuanceCode here is a nullable holder, and the quantity
    // travels as text in quantiteText rather than as an Int.
    recupererCommande(
      scope, noCommande, commandeMessage, commandeLoading, type, diametre, nuanceCode,
      isTigesEcrous, quantiteText, prixHtUniteText, noExpeditionBl, dateCommande,
      dateLivraison, existingItems, nuance, lignesAChoisir
    )
  }
}
