/*
 * Shows a print-preview dialog for a PDF: it loads the bytes with the suspend charger, renders
 * them to page images, then offers opening or printing. One LaunchedEffect keyed on essai drives
 * loading into etat, which moves from Chargement to Pret or Erreur. The subtitle, the action
 * buttons and the body are all derived from etat on each recomposition. Printing runs separately
 * in the remembered coroutine scope and has its own busy flag and error message, so a print
 * failure never replaces the preview.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.rememberPdfOpener
import com.quaneza.atelierpresto.rememberPdfPrinter
import com.quaneza.atelierpresto.renderPdfPages
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Dialogue modal « Aperçu avant impression » pour un document PDF. Affiche les pages rendues du
 * PDF obtenu par le suspend [charger], puis propose :
 *   - « Ouvrir le PDF » : ouvre le fichier via [rememberPdfOpener],
 *   - « Imprimer »       : lance l'impression via [rememberPdfPrinter].
 *
 * En cas d'échec du chargement, un bouton « Réessayer » relance [charger].
 * [titre] et [sousTitre] s'affichent dans l'en-tête du dialogue.
 */
@Composable
fun ApercuImpressionDialog(
    titre: String,
    sousTitre: String,
    nomFichier: String,
    charger: suspend () -> ByteArray,
    onDismiss: () -> Unit,
) {
    val imprimerPdf = rememberPdfPrinter()
    val ouvrirPdf = rememberPdfOpener()
    // Needed because imprimer runs from a click handler, outside any composition-bound effect;
    // jobs launched here are cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()

    // Retry counter used only as the effect key: each increment cancels and restarts the load.
    var essai by remember { mutableStateOf(0) }
    var etat by remember { mutableStateOf<EtatApercu>(EtatApercu.Chargement) }
    // Blocks a second print while one is running and switches the button label to « Impression… ».
    var impressionEnCours by remember { mutableStateOf(false) }
    var erreurImpression by remember { mutableStateOf<String?>(null) }

    // (Re)charge le PDF et ses pages rendues.
    LaunchedEffect(essai) {
        // Reset first so a retry shows the loading message instead of the previous error.
        etat = EtatApercu.Chargement
        try {
            val pdf = charger()
            val pages = renderPdfPages(pdf)
            etat = EtatApercu.Pret(pdf, pages)
        } catch (t: Throwable) {
            // Cancellation comes when essai changes or the dialog closes; rethrowing it stops a
            // cancelled load from being shown as an Erreur.
            if (t is CancellationException) throw t
            // Falls back to the exception class name, then a fixed text, when there is no message.
            etat = EtatApercu.Erreur(t.message ?: t::class.simpleName ?: "Erreur inconnue")
        }
    }

    val pret = etat as? EtatApercu.Pret
    // With sousTitre "Devis" and 3 rendered pages this gives "Devis · 3 pages"; with a blank
    // sousTitre while loading, just "Chargement…"; on error, only sousTitre.
    val sousTitreComplet = buildString {
        if (sousTitre.isNotBlank()) append(sousTitre)
        val info = when {
            pret == null -> if (etat is EtatApercu.Chargement) "Chargement…" else ""
            // Any count of 20 or more is labelled as the first pages rather than the total.
            pret.pages.size >= 20 -> "${pret.pages.size} premières pages"
            pret.pages.size > 1 -> "${pret.pages.size} pages"
            pret.pages.size == 1 -> "1 page"
            else -> ""
        }
        if (info.isNotEmpty()) {
            if (isNotEmpty()) append(" · ")
            append(info)
        }
    }

    /** Lance l'impression du PDF en coroutine, avec suivi d'erreur ; ignorée si une impression est déjà en cours. */
    fun imprimer() {
        // Reads etat at click time; does nothing unless the PDF is loaded.
        val pret = etat as? EtatApercu.Pret ?: return
        if (impressionEnCours) return
        // Set before launching, so a second tap in the same frame is already rejected by the check
        // above.
        impressionEnCours = true
        // Clears the message from an earlier failed attempt.
        erreurImpression = null
        scope.launch {
            try {
                imprimerPdf(pret.pdf, nomFichier)
            } catch (t: Throwable) {
                // Same cancellation rule as the load: a job cancelled with the dialog must not set
                // an error.
                if (t is CancellationException) throw t
                erreurImpression = "Impression impossible : ${t.message ?: t::class.simpleName ?: "erreur inconnue"}"
            } finally {
                // In finally so the button is re-enabled after success, failure or cancellation
                // alike.
                impressionEnCours = false
            }
        }
    }

    DialogShell(
        title = titre,
        subtitle = sousTitreComplet,
        icon = AppIcons.printer,
        onDismiss = onDismiss,
        maxWidth = 900.dp,
        maxHeight = Dp.Infinity,
        footer = {
            if (pret != null) {
                // Shown only once bytes exist; it passes the same bytes and file name that
                // printing uses.
                SoftButton(
                    "Ouvrir le PDF",
                    onClick = { ouvrirPdf(pret.pdf, nomFichier) },
                    icon = AppIcons.eye,
                    contentColor = textSecondary,
                    containerColor = surfaceSoft,
                )
            }
            Spacer(Modifier.weight(1f))
            SoftButton("Fermer", onClick = onDismiss, contentColor = textSecondary, containerColor = surfaceSoft)
            if (pret != null) {
                GradientButton(
                    if (impressionEnCours) "Impression…" else "Imprimer",
                    onClick = ::imprimer,
                    icon = AppIcons.printer,
                )
            }
        },
    ) {
        // Print errors sit above the preview and stay until the next print attempt.
        erreurImpression?.let {
            Text(
                it,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                color = danger,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(dangerSoft).padding(12.dp),
            )
            Spacer(Modifier.height(12.dp))
        }

        when (val e = etat) {
            is EtatApercu.Chargement -> MessageApercu("Chargement du bon de commande…", textMuted)
            is EtatApercu.Erreur -> Column(
                Modifier.fillMaxWidth().padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Chargement du PDF impossible", fontWeight = FontWeight.Bold, color = danger)
                Spacer(Modifier.height(4.dp))
                Text(e.message, color = textSecondary, fontSize = 13.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(12.dp))
                // Bumping essai restarts the LaunchedEffect, which runs charger again.
                SoftButton("Réessayer", onClick = { essai++ }, icon = AppIcons.reset)
            }
            is EtatApercu.Pret -> {
                // A loaded PDF with no rendered pages still counts as Pret, so the open and print
                // buttons remain available.
                if (e.pages.isEmpty()) {
                    MessageApercu(
                        "Aperçu indisponible sur cet appareil. Vous pouvez quand même imprimer ou ouvrir le PDF.",
                        textMuted,
                    )
                } else {
                    Column(
                        Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        e.pages.forEachIndexed { index, page ->
                            Image(
                                bitmap = page,
                                contentDescription = "Page ${index + 1}",
                                contentScale = ContentScale.Fit,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .aspectRatio(page.width.toFloat() / page.height)
                                    .clip(RoundedCornerShape(6.dp))
                                    .border(1.dp, line, RoundedCornerShape(6.dp))
                                    .background(surfaceCard),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Centred, padded single message used for the loading and no-preview states.
 */
@Composable
private fun MessageApercu(texte: String, couleur: Color) {
    Text(
        texte,
        fontSize = 13.sp,
        color = couleur,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(32.dp),
    )
}
