/*
 * Builds the order part of a form inside a column. It has a first row handed to commandeRow, then
 * three equal-width fields for the shipping/BL number, the heat number and the unit price. Below
 * them sit an optional status line and a tile showing the lot value. Every input is a MutableState
 * held by the caller, and each field writes back through its change lambda, so edits reach the
 * caller on the next recomposition.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.LigneCommande
import com.quaneza.atelierpresto.model.NuanceTigeEcrou
import com.quaneza.atelierpresto.model.TigeEcrouItem
import kotlinx.coroutines.CoroutineScope

// Section commande du formulaire : lignes de saisie, message de statut et valeur du lot.
@Composable
internal fun ColumnScope.commandeSection(
    valeurLot: Double,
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
    lignesAChoisir: MutableState<List<LigneCommande>?>,
    noCoulee: MutableState<String>
) {
                // Ligne 1 : commande
                FormRow {
                    // commandeRow gets most of the same state holders, including noExpeditionBl
                    // and prixHtUniteText, which the fields below also edit, so both places read
                    // and write one shared value.
                    FormRowContent(existingItems, scope, isTigesEcrous, noCommande, commandeMessage, commandeLoading, type, diametre, nuanceCode, quantiteText, prixHtUniteText, noExpeditionBl, dateCommande, dateLivraison, nuance, lignesAChoisir)
                }

                // Ligne 2 : expédition / BL / coulée / prix HT
                FormRow {
                    // Each field uses weight 1f, so the three fields split the row width into
                    // equal thirds whatever their labels.
                    FormField(
                        "N° expédition / BL",
                        noExpeditionBl.value,
                        { noExpeditionBl.value = it },
                        Modifier.weight(1f)
                    )
                    // The heat number is read-only here, and noCoulee is not passed to
                    // commandeRow, so in this section its value only comes from the caller.
                    FormField(
                        "N° de coulée",
                        noCoulee.value,
                        { noCoulee.value = it },
                        Modifier.weight(1f),
                        readOnly = true
                    )
                    // The euro sign is only a display suffix; prixHtUniteText keeps the raw typed
                    // text, unparsed.
                    FormField(
                        "Prix HT / unité",
                        prixHtUniteText.value,
                        { prixHtUniteText.value = it },
                        Modifier.weight(1f),
                        suffix = "€"
                    )
                }

                // Message de statut de la commande
                commandeMessage.value?.let { (ok, texte) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // This shows only when commandeMessage holds a pair. True gives the check
                        // icon in the conforme colour, and false gives the alert icon in Danger.
                        // The icon has no content description because the text beside it carries
                        // the message.
                        Icon(
                            if (ok) AppIcons.Check else AppIcons.Alert,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = if (ok) StatusConformeText else Danger
                        )
                        Spacer(Modifier.width(6.dp))
                        // A long message stays on one line and ends in an ellipsis, so the status
                        // line never grows taller than a single line.
                        Text(
                            texte,
                            color = if (ok) StatusConformeText else Danger,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                            softWrap = false
                        )
                    }
                }

                // Valeur globale du lot
                HighlightTile(
                    "Valeur du lot",
                    "${formatNumber(valeurLot, 2)} €",
                    AppIcons.Euro,
                    Mint,
                    MintSoft,
                    Modifier.fillMaxWidth()
                )
}
