/*
 * Composables that show a supplier's status in the UI: a small alert pictogram, a compact pill for
 * suspended or watched suppliers, a full-width warning banner, and a neutral inactive pill. The
 * pills and the banner build their box the same way: clip to a rounded shape, fill, draw a border
 * on that same shape, then pad, so the fill and border follow the corners and the content sits
 * inside. The banner reuses PictoSurveillance with the status text colour instead of its amber
 * default.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Pictogramme d'alerte signalant un fournisseur sous surveillance, teinté ambre par défaut.
@Composable
fun PictoSurveillance(teinte: Color = amber, modifier: Modifier = Modifier) {
    // The caller's modifier comes first and the 16dp size is chained after it; the fixed
    // contentDescription lets screen readers announce the icon.
    Icon(
        imageVector = AppIcons.alert,
        contentDescription = "Fournisseur sous surveillance",
        modifier = modifier.size(16.dp),
        tint = teinte
    )
}

// Étiquette compacte de l'état du fournisseur : "Suspendu" (ton danger) ou
// "Sous surveillance" (ton ambre), mention factuelle seule.
@Composable
fun EtiquetteFournisseur(suspendu: Boolean) {
    // The Triple is destructured into label, foreground and background; for example suspendu =
    // false gives "Sous surveillance" drawn in statusAttenteText on amberSoft.
    val (texte, couleur, fond) = if (suspendu) {
        Triple("Suspendu", danger, dangerSoft)
    } else {
        Triple("Sous surveillance", statusAttenteText, amberSoft)
    }
    // Clip comes before background so the fill is rounded too, and padding comes last so it stays
    // inside the border.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(fond)
            .border(1.dp, couleur.copy(alpha = 0.35f), RoundedCornerShape(10.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon follows the same boolean as the label, close when suspended and alert
        // otherwise; it has no description because the text beside it carries the meaning.
        Icon(
            imageVector = if (suspendu) AppIcons.close else AppIcons.alert,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = couleur
        )
        Spacer(modifier = Modifier.width(4.dp))
        // The foreground colour is used at full strength for the text and icon, but at 35% alpha
        // for the border.
        Text(texte, color = couleur, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

// Avertissement factuel pleine largeur : "[nom] est sous surveillance : vérifiez les
// conditions avant de commander."
@Composable
fun AvertissementSurveillance(nom: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(amberSoft)
            .border(1.dp, statusAttenteBorder, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is tinted with the banner's text colour so icon and message match.
        PictoSurveillance(teinte = statusAttenteText)
        Spacer(modifier = Modifier.width(10.dp))
        Text(
            "$nom est sous surveillance : vérifiez les conditions avant de commander.",
            color = statusAttenteText,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

// Étiquette "Inactif" : même forme compacte que EtiquetteFournisseur, mais en ton gris
// neutre (surfaceSoft/textSecondary) plutôt qu'en couleur d'alerte.
@Composable
fun EtiquetteInactif() {
    // The modifier order matches EtiquetteFournisseur, but the border uses the line colour at full
    // opacity and there is no icon.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(surfaceSoft)
            .border(1.dp, line, RoundedCornerShape(10.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Inactif", color = textSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}
