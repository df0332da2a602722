/*
 * Packages the enregistrer step as a no-argument callback. Each call forwards the scope, the
 * attempt, pdf, numero, date, progress, error and etat states, the order, verificateur and
 * onAjoute.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.StatutCommandeFournisseur
import kotlinx.coroutines.CoroutineScope

internal class AjoutBonLivraisonDialogEnregistrer(
  private val scope: CoroutineScope,
  private val tentative: MutableState<Boolean>,
  private val pdf: MutableState<Pair<ByteArray,String>?>,
  private val numero: MutableState<String>,
  private val date: MutableState<String>,
  private val enCours: MutableState<Boolean>,
  private val erreur: MutableState<String?>,
  private val commande: CommandeFournisseur,
  private val verificateur: String,
  private val onAjoute: Function1<StatutCommandeFournisseur,Unit>,
  private val etat: MutableState<EtatReception>) : Function0<Unit> {
  override fun invoke() {
    enregistrer(scope,tentative,pdf,numero,date,enCours,erreur,commande,verificateur,onAjoute,etat)
  }
}
