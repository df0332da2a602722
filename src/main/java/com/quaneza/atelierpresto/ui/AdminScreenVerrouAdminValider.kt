/*
 * Packages the admin unlock step as a no-argument callback that forwards the scope, the progress,
 * password and error states, the admin user and the unlock handler to valider.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import com.quaneza.atelierpresto.model.AccesAdmin
import com.quaneza.atelierpresto.model.Utilisateur
import kotlinx.coroutines.CoroutineScope

internal class AdminScreenVerrouAdminValider(
  private val scope: CoroutineScope,
  private val enCours: MutableState<Boolean>,
  private val motDePasse: MutableState<String>,
  private val erreur: MutableState<String?>,
  private val admin: Utilisateur,
  private val onDeverrouille: Function1<AccesAdmin,Unit>) : Function0<Unit> {
  override fun invoke() {
    valider(scope,enCours,motDePasse,erreur,admin,onDeverrouille)
  }
}
