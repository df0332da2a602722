/*
 * Draws a faint, tilted text stamp for a test certificate. One private composable stacks fixed
 * header lines and the caller's delivery note number, designation, quantity and cast number in a
 * centered column.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Filigrane incliné du certificat NF EN 10204 3.1. */
@Composable
internal fun CertificateWatermark(
    designation: String,
    quantite: Int,
    noCoulee: String,
    noBl: String,
    modifier: Modifier = Modifier,
) {
    // Every line except the last uses this shared ink at 42% opacity, so the stamp stays faint.
    val ink = Primary.copy(alpha = 0.42f)
    // rotate(-30f) turns the whole column 30 degrees counter-clockwise about its center; it
    // changes only drawing, not the size the parent measures for layout.
    Column(
        modifier = modifier.rotate(-30f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "Forges Valmont",
            color = ink,
            fontSize = 22.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        Text(
            text = "Part of the Valmont Group",
            color = ink,
            fontSize = 11.sp,
        )
        // 8 dp gaps split the header, addressee and item blocks; the last gap shrinks to 6 dp.
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Certificat d'essais / Test Certificate\nNF EN 10204 3.1",
            color = ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
        )
        // A blank or whitespace-only number shows as an em dash, so "  " renders as "BL —" and the
        // label never stands alone.
        Text(
            text = "BL ${noBl.ifBlank { "—" }}",
            color = ink,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "SOCIETE EXEMPLE",
            color = ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        Text(
            text = "BP 100 · 00000 Exempleville",
            color = ink,
            fontSize = 10.sp,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = designation,
            color = ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        // A blank cast number falls back to the same em dash as the delivery note number.
        Text(
            text = "Qté : ${formatNumber(quantite)} · Coulée : ${noCoulee.ifBlank { "—" }}",
            color = ink,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(6.dp))
        // This line uses its own status colour at 0.55 alpha instead of the shared ink.
        Text(
            text = "✓ Document certifié conforme",
            color = StatusConformeText.copy(alpha = 0.55f),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
