/*
 * Draws the preview card for a 3.1 certificate: the page bitmap when one is given, the app's stamp
 * centred on top, a status pill in the bottom-left corner and action buttons in the bottom-right.
 * The function keeps no state of its own, and everything it shows comes from the caller's
 * parameters. Tapping the card and the eye button both call onOpen, and both work only in the
 * READY state, while import is always offered.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Aperçu du certificat 3.1 : page, tampon, pastille d'état et boutons d'action.
@Composable
internal fun CertificatePreview(
    modifier: Modifier,
    aspectRatio: Float,
    page: ImageBitmap?,
    designation: String,
    quantite: Int,
    noCoulee: String,
    noBl: String,
    state: CertifState,
    uploadedName: String?,
    onOpen: () -> Unit,
    onUpload: () -> Unit,
) {
    // The aspect ratio sets the height from the width, so a 300dp width with a ratio of 0.707
    // gives a card about 424dp tall. Clipping comes before the border and background so that the
    // content and click ripple stay inside the rounded corners. The click is disabled unless the
    // state is READY, so taps while loading, on error or with no certificate do nothing.
    Box(
        modifier = modifier
            .aspectRatio(aspectRatio)
            .clip(RoundedCornerShape(18.dp))
            .border(1.dp, line, RoundedCornerShape(18.dp))
            .background(surfaceCard)
            .clickable(enabled = state == CertifState.READY, onClick = onOpen),
    ) {
        // With a null page no image is drawn, but the stamp and pill still sit on the card
        // background, so the card keeps its size. Fit shows the whole page without cropping and
        // leaves margins when its ratio differs from aspectRatio.
        if (page != null) {
            Image(
                bitmap = page,
                contentDescription = "Certificat 3.1",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
        // Tampon généré par l'app, centré sur le certificat.
        CertificateWatermark(
            designation = designation,
            quantite = quantite,
            noCoulee = noCoulee,
            noBl = noBl,
            modifier = Modifier.align(Alignment.Center),
        )
        // Pastille d'état : chargement, importé à enregistrer, disponible, indisponible ou absent.
        Row(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each state maps to exactly one badge. LOADING gets a spinner with text instead of a
            // Pill.
            when (state) {
                CertifState.LOADING -> Row(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.9f))
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(14.dp),
                        strokeWidth = 2.dp,
                        color = teal,
                        trackColor = tealSoft,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("Chargement du certificat…", color = textSecondary, fontSize = 11.sp)
                }
                // A non-null uploadedName means a file was imported but not yet saved, and it is
                // shown in amber with its name, for example "Importé, à enregistrer : cert.pdf". A
                // null name means the certificate on record, shown in teal.
                CertifState.READY -> if (uploadedName != null) {
                    Pill("Importé, à enregistrer : $uploadedName", amber, amberSoft, compact = true)
                } else {
                    Pill("Certificat 3.1", teal, tealSoft, compact = true)
                }
                CertifState.ERROR -> Pill(
                    "Certificat indisponible", danger, dangerSoft, compact = true,
                )
                CertifState.NONE -> Pill(
                    "Aucun certificat", textSecondary, surfaceSoft, compact = true,
                )
            }
        }
        // Ouvrir / scanner / importer le PDF.
        Row(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The eye button uses the same READY condition as the card's clickable, so both ways
            // of opening the certificate are enabled together.
            if (state == CertifState.READY) {
                RoundIconButton(AppIcons.eye, onOpen, "Ouvrir le certificat", tint = Color.White, containerColor = teal)
            }
            // Le bouton Scanner n'a pas encore d'action.
            RoundIconButton(AppIcons.scan, remember { {} }, "Scanner", tint = primary, containerColor = primarySoft)
            // Import is shown in every state, including LOADING and ERROR, so a missing or failed
            // certificate can still be replaced.
            RoundIconButton(AppIcons.upload, onUpload, "Importer un PDF", tint = teal, containerColor = tealSoft)
        }
    }
}
