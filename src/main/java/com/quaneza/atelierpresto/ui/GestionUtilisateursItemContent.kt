/*
 * Draws one user row of a lazy list with a divider beneath it. The row's edit and delete actions
 * write into state holders that the caller owns and shares with this object.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.quaneza.atelierpresto.model.Utilisateur

class GestionUtilisateursItemContent(private val items: List<Any?>,
    private val admin: Utilisateur,
    private val aModifier: MutableState<Utilisateur?>,
    private val formulaireOuvert: MutableState<Boolean>,
    private val aSupprimer: MutableState<Utilisateur?>) {
  @Composable
  fun invoke(
    scope: LazyItemScope,
    it: Int
  ) {
      // Throws ClassCastException if the item at this index is not a Utilisateur.
      val u = items[it] as Utilisateur


      LigneUtilisateur(
        u = u,
        estMoi = memeCompte(u, admin),
        onModifier = remember(u) {
          {
            // Editing sets two shared states together: the user to edit and the form-open flag.
            aModifier.value = u
            formulaireOuvert.value = true
          }
        },
        onSupprimer = remember(u) {
          {
            // Deleting only records the target user; nothing is removed here.
            aSupprimer.value = u
          }
        }
      )
      HorizontalDivider(color = line)
  }
}
