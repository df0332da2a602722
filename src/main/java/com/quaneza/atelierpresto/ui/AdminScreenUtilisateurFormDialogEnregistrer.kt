/*
 * Wraps a save action as a no-argument callback. It holds the form's validity, the coroutine
 * scope, the attempt, progress, error and password states and the add flag, and passes them all
 * unchanged to enregistrer on each call.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import com.quaneza.atelierpresto.model.AccesAdmin
import com.quaneza.atelierpresto.model.Utilisateur
import kotlinx.coroutines.CoroutineScope

internal class AdminScreenUtilisateurFormDialogEnregistrer(
  private val formulaireValide: Boolean,
  private val scope: CoroutineScope,
  private val tentative: MutableState<Boolean>,
  private val enCours: MutableState<Boolean>,
  private val erreur: MutableState<String?>,
  private val ajout: Boolean,
  private val acces: AccesAdmin,
  private val saisie: Utilisateur,
  private val onEnregistre: Function1<Utilisateur,Unit>,
  private val onDismiss: Function0<Unit>,
  private val motDePasse: MutableState<String>) : Function0<Unit> {
  override fun invoke() {
    enregistrer(formulaireValide,scope,tentative,enCours,erreur,ajout,acces, saisie,onEnregistre,onDismiss,motDePasse)
  }
}
