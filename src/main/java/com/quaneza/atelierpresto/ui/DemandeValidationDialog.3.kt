/*
 * Renders two parts of the validation dialog: a block that reports the state of the price offers
 * to attach to the mail, and a grid of validators that adapts to the available width. The offers
 * block switches on EtatOffres and passes retries back to the caller through onReessayer. The grid
 * keeps no state of its own: the current choice comes in as choisi and each click goes out through
 * onChoix. initialesValideur supplies the avatar text for each tile.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.PieceJointe
import com.quaneza.atelierpresto.model.Valideur

@Composable
internal fun BlocOffresDePrix(offres: EtatOffres, onReessayer: () -> Unit) {
    // There is one branch per offer state. Only the Erreur branch offers a retry, and it warns
    // that the mail would be sent without the offers.
    when (offres) {
        EtatOffres.Chargement -> Text("Recherche des offres de prix…", color = textMuted, fontSize = 13.sp)
        is EtatOffres.Erreur -> {
            Text(
                "Offres de prix indisponibles, le mail partirait sans elles : ${offres.message}",
                color = danger, fontSize = 13.sp,
            )
            Spacer(Modifier.height(8.dp))
            // This only calls onReessayer. Reloading the offers and moving back to Chargement is
            // up to the caller.
            SoftButton("Réessayer", onClick = onReessayer, icon = AppIcons.reset)
        }
        is EtatOffres.Pretes -> {
            // A Pretes state with an empty list gets its own message, so the user knows nothing
            // will be attached instead of seeing an empty heading.
            if (offres.pieces.isEmpty()) {
                Text("Aucune offre de prix à joindre sur cette commande.", color = textMuted, fontSize = 13.sp)
            } else {
                // The heading follows the piece count: 2 pieces give the plural wording and 1
                // piece gives the singular.
                Text(
                    if (offres.pieces.size > 1) "Offres de prix jointes au mail" else "Offre de prix jointe au mail",
                    color = textDark, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(6.dp))
                offres.pieces.forEach { p: PieceJointe ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(AppIcons.file, contentDescription = null, modifier = Modifier.size(14.dp), tint = textSecondary)
                        Spacer(Modifier.width(6.dp))
                        // weight(1f) gives the name the leftover width and cuts it to one
                        // ellipsised line, so the size label on the right always stays visible.
                        Text(
                            p.nom, modifier = Modifier.weight(1f), color = textSecondary,
                            fontSize = 13.sp, overflow = TextOverflow.Ellipsis, maxLines = 1,
                        )
                        Spacer(Modifier.width(8.dp))
                        // The size label is built by taille from the length of the piece's
                        // contenu.
                        Text(taille(p.contenu.size), color = textMuted, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

/**
 * Grille responsive des validateurs : le nombre de colonnes suit la largeur disponible, et le
 * dernier validateur choisi porte le badge « Dernier choix » (voir grilleValideursContent).
 */
@Composable
internal fun GrilleValideurs(
    valideurs: List<Valideur>,
    choisi: Valideur?,
    dernierEmail: String,
    onChoix: (Valideur) -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) { grilleValideursContent(valideurs, dernierEmail, choisi, onChoix) }
}

/** Initiales du premier et du dernier mot ; "JB" → "JB". Max 2 caractères, "?" si vide. */
internal fun initialesValideur(nom: String): String {
    // The name is trimmed, split on runs of whitespace and stripped of empty pieces, so "  Jean
    // Paul Roux " yields Jean, Paul and Roux. A blank name yields an empty list.
    val mots = nom.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    // With the list above the result is "JR". A single word such as "anne" gives its first two
    // letters, "AN", and a one-letter word gives one letter. A blank name gives "?".
    val raw = when {
        mots.isEmpty() -> "?"
        mots.size == 1 -> mots[0].take(2)
        else -> "${mots.first().first()}${mots.last().first()}"
    }
    return raw.uppercase()
}
