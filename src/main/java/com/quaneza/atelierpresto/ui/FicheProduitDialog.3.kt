/*
 * Draws one row of a product's purchase history and provides the helpers around it: a rule that
 * decides whether a supplier order line belongs to a product, and a quantity formatter. LigneAchat
 * lays out four weighted cells: order number, date, quantity and unit price. It shows the quantity
 * through formatQuantite.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.AchatProduit
import com.quaneza.atelierpresto.model.LigneCommandeFournisseur
import kotlin.math.floor

// ─── Ligne d'achat ─────────────────────────────────────────────────────────

@Composable
fun LigneAchat(
    a: AchatProduit,
    alterne: Boolean,
    selectionnee: Boolean,
    onClick: () -> Unit,
    onDoubleClick: () -> Unit
) {
    // The selection colour takes priority over the alternating stripe. The click handler comes
    // before the padding in the chain, so the padded margin also reacts to taps and double taps.
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(if (selectionnee) PrimarySoft else if (alterne) TableRowAlternate else SurfaceCard)
            .combinedClickable(onClick = onClick, onDoubleClick = onDoubleClick)
            .padding(horizontal = 20.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment     = Alignment.CenterVertically
    ) {
        CellText(formatNumeroCommande(a.idCommande.toInt()), Modifier.weight(1f), Primary, FontWeight.Bold)
        CellText(a.date, Modifier.weight(1f), TextSecondary)
        // Weights 1, 1, 0.8 and 1 split the row width, so the quantity column is slightly narrower
        // than the others.
        Text(
            formatQuantite(a.quantite),
            modifier      = Modifier.weight(0.8f),
            color         = TextDark,
            fontSize      = 13.sp,
            textAlign     = TextAlign.End,
            maxLines      = 1
        )
        // A price of zero or less shows a dash instead of an amount.
        Text(
            if (a.prixUnitaire > 0) formatMontant(a.prixUnitaire) else "—",
            modifier      = Modifier.weight(1f),
            color         = TextDark,
            fontSize      = 13.sp,
            fontWeight    = FontWeight.SemiBold,
            textAlign     = TextAlign.End,
            maxLines      = 1
        )
    }
}

/** Une ligne de commande concerne le produit si sa référence normalisée est la même, sinon si sa désignation commence par le libellé. */
internal fun estLigneDuProduit(l: LigneCommandeFournisseur, reference: String, libelle: String): Boolean {
    // Trimming and uppercasing make " ab-12" and "AB-12 " compare equal.
    fun norme(t: String): String = t.trim().uppercase()

    val ref = norme(reference)
    // A blank reference never matches here, so two empty references do not count as the same
    // product, and the label test decides instead.
    if (ref.isNotEmpty() && norme(l.ref) == ref) return true
    val lib = libelle.trim()
    // The match is a case-insensitive prefix: libellé "Joint" matches designation "joint fibre
    // 1/2". A blank label returns false.
    return lib.isNotEmpty() && l.designation.trim().startsWith(lib, ignoreCase = true)
}

/** Quantité entière sans décimales, sinon jusqu'à 3 décimales sans zéros ni séparateur final. */
fun formatQuantite(q: Double): String =
    if (q == floor(q)) formatNumber(q)
    else formatNumber(q, 3).trimEnd('0').trimEnd(',', '.')
