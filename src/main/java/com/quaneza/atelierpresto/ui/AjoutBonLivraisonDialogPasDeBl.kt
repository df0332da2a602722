/*
 * Wraps pasDeBl as a no-argument callback that passes the order and the numero, erreur and pdf
 * states on each call.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import com.quaneza.atelierpresto.model.CommandeFournisseur

internal class AjoutBonLivraisonDialogPasDeBl(
  private val commande: CommandeFournisseur,
  private val numero: MutableState<String>,
  private val erreur: MutableState<String?>,
  private val pdf: MutableState<Pair<ByteArray,String>?>) : Function0<Unit> {
  override fun invoke() {
    pasDeBl(commande,numero,erreur,pdf)
  }
}
