/*
 * Renders one selectable card for a validator in the choice dialog: an initials avatar, the name,
 * the email, an optional "Dernier choix" badge, and a check mark when selected. The card keeps no
 * state of its own. The caller decides whether it is selected or the last choice and receives taps
 * through onClick. The avatar colour comes from the name alone, so a given person keeps the same
 * colour on every recomposition and every launch.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.Valideur

/** Roulement de teintes, déterministe selon le nom du validateur. */
private val TEINTES_AVATAR = listOf(
    Color(0xFFE8720C), Color(0xFF16A34A), Color(0xFF2563EB),
    Color(0xFF7C3AED), Color(0xFFDB2777), Color(0xFF0891B2),
    Color(0xFF15803D), Color(0xFFB45309), Color(0xFF0F766E),
)

@Composable
internal fun CarteValideur(
    v: Valideur,
    selectionne: Boolean,
    dernier: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Lowercasing first gives "Alice" and "alice" the same colour. Masking with Int.MAX_VALUE
    // clears the sign bit, so the index is never negative, even for Int.MIN_VALUE, where abs would
    // stay negative. For example, a hash of -7 masks to 2147483641, and 2147483641 % 9 = 4, which
    // picks the fifth colour.
    val teinte = TEINTES_AVATAR[
        (v.nom.lowercase().hashCode() and Int.MAX_VALUE) % TEINTES_AVATAR.size
    ]
    // The Box stacks the Column and the check badge, which is aligned TopEnd. Clip comes before
    // background so the fill follows the rounded corners. Clickable comes before padding so the
    // padding area also responds to taps.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (selectionne) primarySoft else surfaceLight)
            .border(
                width = if (selectionne) 2.dp else 1.dp,
                color = if (selectionne) primary else line,
                shape = RoundedCornerShape(16.dp),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 14.dp),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Avatar : cercle plein aux initiales
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(teinte),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = initialesValideur(v.nom),
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
            Spacer(Modifier.height(10.dp))
            // The name is limited to two lines and the email below it to one, both ending in an
            // ellipsis, so long values cannot make the card grow without limit.
            Text(
                v.nom,
                color = if (selectionne) primary else textDark,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                v.email,
                color = textSecondary,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // This flag is independent of the selection, so one card can show both the badge and
            // the check at the same time.
            if (dernier) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "Dernier choix",
                    color = statusConformeText,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(mintSoft)
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                )
            }
        }
        // Coche du choix courant
        if (selectionne) {
            // This is drawn after the Column so it paints on top of the card's top-right corner.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(primary),
                contentAlignment = Alignment.Center,
            ) {
                // The selected state is also shown by the thicker border and the primary-coloured
                // name.
                Icon(AppIcons.check, null, Modifier.size(14.dp), tint = Color.White)
            }
        }
    }
}
