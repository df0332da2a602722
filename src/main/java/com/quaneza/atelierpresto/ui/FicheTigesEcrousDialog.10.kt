/*
 * Lays out one stretch of a form row: an order-number field with a round search button, then the
 * order and delivery date fields. Every value is a MutableState owned by the caller, so typing
 * here and the search action both write straight into shared form state. The search button runs
 * the handler built by FormSubmitAction from those same states. While commandeLoading is true, the
 * button shows a spinner instead of its icon.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.model.LigneCommande
import com.quaneza.atelierpresto.model.NuanceTigeEcrou
import com.quaneza.atelierpresto.model.TigeEcrouItem
import kotlinx.coroutines.CoroutineScope

/**
 * The RowScope receiver is needed because each weight(1f) below shares out the caller's row width.
 */
@Composable
internal fun RowScope.FormRowContent(
    existingItems: List<TigeEcrouItem>,
    scope: CoroutineScope,
    isTigesEcrous: Boolean,
    noCommande: MutableState<String>,
    commandeMessage: MutableState<Pair<Boolean, String>?>,
    commandeLoading: MutableState<Boolean>,
    type: MutableState<String>,
    diametre: MutableState<String>,
    nuanceCode: MutableState<NuanceTigeEcrou>,
    quantiteText: MutableState<String>,
    prixHtUniteText: MutableState<String>,
    noExpeditionBl: MutableState<String>,
    dateCommande: MutableState<String>,
    dateLivraison: MutableState<String>,
    nuance: MutableState<String>,
    lignesAChoisir: MutableState<List<LigneCommande>?>
) {
    // This nested row and the two date fields each take weight 1f, so each gets a third of the
    // width left in the parent row.
    Row(Modifier.weight(1f), verticalAlignment = Alignment.Bottom) {
        FormField(
            label = "N° commande",
            value = noCommande.value,
            onValueChange = { v ->
                noCommande.value = v
            },
            modifier = Modifier.weight(1f)
        )
        Spacer(Modifier.width(6.dp))
        // The handler is rebuilt only when scope, isTigesEcrous or existingItems change. The other
        // arguments are passed as state holders rather than their current values, so edits to them
        // need no new handler.
        val onSearch = remember(scope, isTigesEcrous, existingItems) {
            RecupererCommandeAction(scope, noCommande,
                commandeMessage, commandeLoading,
                type, diametre, nuanceCode,
                isTigesEcrous, quantiteText, prixHtUniteText,
                noExpeditionBl, dateCommande, dateLivraison,
                existingItems, nuance, lignesAChoisir)
        }
        // Clipping comes before background and clickable, so both the fill and the touch ripple
        // keep the 12dp rounded corners.
        Box(
            Modifier
                .size(42.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(primary)
                .clickable(onClick = onSearch),
            Alignment.Center
        ) {
            // This reads the same commandeLoading state that was handed to the handler, so the
            // button switches between spinner and icon as that state changes.
            if (commandeLoading.value) {
                CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
            } else {
                Icon(AppIcons.search, "Récupérer les infos de la commande", Modifier.size(18.dp), tint = Color.White)
            }
        }
    }
    // Date commande
    DateFormField("Date commande", dateCommande.value, { v -> dateCommande.value = v }, Modifier.weight(1f))
    // Date livraison
    DateFormField("Date livraison", dateLivraison.value, { v -> dateLivraison.value = v }, Modifier.weight(1f))
}
