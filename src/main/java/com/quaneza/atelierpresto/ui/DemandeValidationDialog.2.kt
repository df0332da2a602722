/*
 * Renders the card an approver sees when they can approve an order themselves. The explanatory
 * text and its colour depend on whether the writer's e-mail is known, an optional error line
 * appears above the button, and the button label reflects the in-progress and resume flags while
 * every tap goes straight to onClick.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Block shown to an approver who may approve an order directly.
@Composable
internal fun BlocApprobationDirecte(
    emailRedacteur: String,
    redacteur: String,
    enCours: Boolean,
    reprise: Boolean,
    erreur: String?,
    onClick: () -> Unit
) {
    // Clip comes before background so the violet fill follows the 16dp corners, and padding comes
    // last so the content sits inside the border.
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(violetSoft)
            .border(1.dp, violet.copy(alpha = 0.35f), RoundedCornerShape(16.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon has no content description, so screen readers skip it and rely on the bold
            // heading next to it.
            Icon(AppIcons.check, contentDescription = null, modifier = Modifier.size(18.dp), tint = violet)
            Spacer(Modifier.width(8.dp))
            Text("Vous êtes approbateur", color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }

        Spacer(Modifier.height(6.dp))
        Text(
            buildString {
                append("Vérifiez et approuvez la commande directement, sans passer par un autre approbateur. ")
                // The email is tested only with isNotEmpty, so a value such as " " counts as known
                // and produces the notification sentence instead of the warning.
                if (emailRedacteur.isNotEmpty())
                    append("$redacteur sera prévenu(e) par mail ($emailRedacteur).")
                else
                    append("Adresse e-mail du rédacteur inconnue : $redacteur ne sera pas prévenu(e).")
            },
            color = if (emailRedacteur.isNotEmpty()) textSecondary else danger, fontSize = 13.sp
        )

        // The spacer and error text are added only for a non-null error; an empty string still
        // adds the 8dp gap and an empty line.
        if (erreur != null) {
            Spacer(Modifier.height(8.dp))
            Text(erreur, color = danger, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }

        Spacer(Modifier.height(12.dp))
        // enCours is checked before reprise, so with both true the label reads "Validation…".
        GradientButton(
            text = if (enCours) "Validation…" else if (reprise) "Terminer l'approbation" else "Vérifier et approuver",
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            icon = AppIcons.check
        )
    }
}
