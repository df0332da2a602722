/*
 * Covers its area with a light veil and a spinning wheel while the company API has requests in
 * flight (CcpuApi.activeRequests), saying "Enregistrement…" while one of them is a save
 * (CcpuApi.activeSaves). The veil swallows every pointer event, so nothing under it can be clicked
 * twice during the call. With no request in flight it draws nothing.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.data.CcpuApi

/** Roulette d'attente des appels à l'API, posée par-dessus un écran ou une modale. */
@Composable
fun ApiLoadingWheel(modifier: Modifier = Modifier) {
    val requetes by CcpuApi.activeRequests.collectAsState()
    val enregistrements by CcpuApi.activeSaves.collectAsState()
    if (requetes <= 0) return
    Box(
        modifier.background(canvas.copy(alpha = 0.45f)).pointerInput(Unit, ApiLoadingWheelPointerHandler),
        contentAlignment = Alignment.Center
    ) {
        Surface(shape = RoundedCornerShape(16.dp), color = surfaceCard, shadowElevation = 8.dp) {
            Row(Modifier.padding(horizontal = 18.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(22.dp), color = primary, strokeWidth = 2.5.dp)
                Spacer(Modifier.width(12.dp))
                Text(
                    if (enregistrements > 0) "Enregistrement…" else "Chargement…",
                    style = MaterialTheme.typography.labelLarge, color = textDark
                )
            }
        }
    }
}
