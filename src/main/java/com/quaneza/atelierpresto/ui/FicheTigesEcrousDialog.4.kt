/*
 * Shows a card that previews the automatically proposed repère as colored, labelled segments above
 * an editable repère field. The composable holds no state of its own: the caller passes the
 * proposal, the field text, and the manual and duplicate flags, and gets edits back through
 * onValueChange and onRestore.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.RepereParts

@Composable
internal fun RepereBuilder(
    proposal: RepereParts?, needsLongueur: Boolean, value: String, manual: Boolean,
    duplicate: Boolean, onValueChange: (String) -> Unit, onRestore: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(surfaceLight)
            .border(1.dp, primarySoft, RoundedCornerShape(16.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start,
    ) {
        // The title Text takes weight(1f), which pushes the reset button or the "Automatique" pill
        // to the right end of the row.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(AppIcons.sparkle, null, Modifier.size(16.dp), primary)
            Spacer(Modifier.width(8.dp))
            Text("Repère proposé", color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Tap Reset pour revenir à la proposition automatique après une édition manuelle.
            if (manual && proposal != null) {
                // Neither the button nor the pill appears while proposal is null, whatever manual
                // is.
                SoftButton("Reprendre la proposition", onRestore, icon = AppIcons.reset, height = 30.dp)
            } else if (!manual && proposal != null) {
                Pill("Automatique", color = primary, bg = primarySoft, bold = true)
            }
        }
        if (proposal == null) {
            // With no proposal, the hint only names the inputs still needed: it asks for the
            // length too when needsLongueur is true.
            val hint = if (needsLongueur) "Saisissez le diamètre et la longueur pour générer le repère."
            else "Saisissez le diamètre pour générer le repère."
            Text(hint, color = textMuted, fontSize = 12.sp)
        } else {
            val parts = proposal
            // Horizontal scrolling keeps long repères on one line instead of squeezing the
            // segments.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The label comes from typeLetter: "E" gives Écrou, "T+E" gives Tige + écrou, and
                // any other value falls back to Tige.
                RepereSegment(
                    parts.typeLetter,
                    when (parts.typeLetter) {
                        "E" -> "Écrou"
                        "T+E" -> "Tige + écrou"
                        else -> "Tige"
                    },
                    amber, amberSoft,
                )
                RepereSegment(parts.diametre, "Ø", primary, primarySoft)
                // The test is on longueur, but the segment shows longueurPart, so an empty
                // longueur hides the whole segment.
                if (parts.longueur.isNotEmpty()) RepereSegment(parts.longueurPart, "Longueur", mint, mintSoft)
                RepereSegment(parts.chrono, "Chrono", violet, violetSoft)
                RepereSegment(parts.nuance, "Nuance", accent, accentSoft)
                // Only the site segment gets a leading dash, so a site of "A" is shown as "-A".
                RepereSegment("-" + parts.site, "Site", teal, tealSoft)
            }
        }
        // The field shows the caller's value, which can differ from the proposal. The label only
        // tells the user whether that value was typed by hand.
        FormField(if (manual) "Repère (saisi manuellement)" else "Repère", value, onValueChange, Modifier.fillMaxWidth(), singleLine = true)
        if (duplicate) DuplicateWarning()
    }
}
