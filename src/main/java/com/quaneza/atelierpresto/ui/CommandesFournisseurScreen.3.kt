/*
 * Draws one row of the supplier-order table and provides the formatters and status colours the row
 * uses. The row shares a single interaction source between hover tracking and click handling, so
 * hovering drives its animated background. `statutCouleur` and `statutFond` are meant to be used
 * as a pair, as text and fill colours of the status pill.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.StatutCommandeFournisseur

@Composable
internal fun LigneCommande(
    c: CommandeFournisseur,
    afficherStatut: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    onDoubleClick: () -> Unit
) {
    // Remembered so the same source survives recomposition; a new instance each time would reset
    // the hover state.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // Selection outranks hover, and hover outranks the default fill; changes between them are
    // animated rather than instant.
    val bg by animateColorAsState(
        if (selected) primarySoft else if (hovered) rowHover else surfaceCard
    )
    // Background and click handling come before padding, so the colour and the click target cover
    // the padded area as well.
    Row(
        Modifier.fillMaxWidth().background(bg)
            .hoverable(interactionSource)
            .combinedClickable(interactionSource = interactionSource, indication = ripple(color = primary), onClick = onClick, onDoubleClick = onDoubleClick)
            .padding(horizontal = 20.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weights are relative: they sum to 6.65, so the supplier column gets about 2.6/6.65 ≈ 39%
        // of the width left after the fixed status column.
        CellText(formatNumeroCommande(c.numero), Modifier.weight(0.8f), primary, FontWeight.Bold)
        CellText(c.fournisseur, Modifier.weight(2.6f), ink)
        CellText(c.date, Modifier.weight(0.95f), textSecondary)
        Text(formatMontant(c.totalHt, c.devise.symbole), Modifier.weight(1f).padding(end = 14.dp), color = textDark, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End, maxLines = 1)
        CellText(c.redacteur, Modifier.weight(1.3f), textSecondary)
        // The status column has a fixed width; when it is hidden, the weighted columns share the
        // full width.
        if (afficherStatut) Box(Modifier.width(LARGEUR_STATUT)) {
            Pill(c.statut.label, statutCouleur(c.statut), statutFond(c.statut), Modifier.fillMaxWidth(), true)
        }
    }
}

/** Le numéro d'affichage d'une commande. */
fun formatNumeroCommande(
    numero: Int
): String = formatNumber(numero.toDouble())

/**
 * The currency symbol follows the number after a space and defaults to the euro sign.
 */
fun formatMontant(
    montant: Double,
    symbole: String = "\u20ac"
): String =
    "${formatNumber(montant, 2)} $symbole"

/**
 * This `when` has no `else`, so adding a status value fails compilation until it is mapped here
 * and in `statutFond`.
 */
fun statutCouleur(
    s: StatutCommandeFournisseur
): Color =
    when (s) {
        StatutCommandeFournisseur.EN_REDACTION -> Color(0xFF64748B)
        StatutCommandeFournisseur.ATTENTE_VERIFICATION -> statusAttenteText
        StatutCommandeFournisseur.ATTENTE_APPROBATION -> violet
        StatutCommandeFournisseur.APPROUVEE -> mint
        StatutCommandeFournisseur.ENVOYEE -> primary
        StatutCommandeFournisseur.RECEPTIONNEE -> accent
        StatutCommandeFournisseur.COMPTABILISEE -> Color(0xFF9C27B0)
        StatutCommandeFournisseur.ANNULEE -> danger
    }

/**
 * ATTENTE_APPROBATION and COMPTABILISEE share a violetSoft fill, so only their text colours tell
 * them apart.
 */
fun statutFond(
    s: StatutCommandeFournisseur
): Color =
    when (s) {
        StatutCommandeFournisseur.EN_REDACTION -> surfaceSoft
        StatutCommandeFournisseur.ATTENTE_VERIFICATION -> amberSoft
        StatutCommandeFournisseur.ATTENTE_APPROBATION -> violetSoft
        StatutCommandeFournisseur.APPROUVEE -> mintSoft
        StatutCommandeFournisseur.ENVOYEE -> primarySoft
        StatutCommandeFournisseur.RECEPTIONNEE -> accentSoft
        StatutCommandeFournisseur.COMPTABILISEE -> violetSoft
        StatutCommandeFournisseur.ANNULEE -> dangerSoft
    }
