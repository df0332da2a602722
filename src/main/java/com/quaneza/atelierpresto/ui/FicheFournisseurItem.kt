/*
 * Renders one CommandeFournisseur row of a lazy list by index. It looks the item up in items and
 * builds a click handler that calls ficheFournisseurOuvrir on scope with the shared state holders
 * and that item. It then draws LigneCommandeFournisseur and a divider.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.quaneza.atelierpresto.model.CommandeFournisseur
import kotlinx.coroutines.CoroutineScope

class FicheFournisseurItem(
    private val items: List<CommandeFournisseur>,
    private val scope: CoroutineScope,
    private val onCommandesChange: (List<CommandeFournisseur>) -> Unit,
    private val toutesActuelles: State<List<CommandeFournisseur>>,
    private val ouvertureEnCours: MutableState<Boolean>,
    private val erreurOuverture: MutableState<String?>,
    private val commandes: MutableState<List<CommandeFournisseur>?>,
    private val ficheCommande: MutableState<CommandeFournisseur?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must be within items, or the list lookup throws.
        val c = items[index]
        // The lambda is rebuilt only when scope, onCommandesChange, toutesActuelles or c changes.
        // The MutableState holders are passed as objects, so later writes to them reach the same
        // holders.
        val onClick: () -> Unit =
            remember(scope, onCommandesChange, toutesActuelles, c) {
                {
                    ficheFournisseurOuvrir(
                        scope,
                        ouvertureEnCours,
                        erreurOuverture,
                        onCommandesChange,
                        commandes,
                        toutesActuelles,
                        ficheCommande,
                        c,
                    )
                }
            }
        LigneCommandeFournisseur(c, onClick)
        // The divider colour comes from line.
        HorizontalDivider(color = line)
    }
}
