/*
 * Renders two parts of the validation dialog: a block that reports the state of the price offers
 * to attach to the mail, and a grid of validators that adapts to the available width. The offers
 * block switches on EtatOffres and passes retries back to the caller through onReessayer. The grid
 * keeps no state of its own: the current choice comes in as choisi and each click goes out through
 * onChoix. A validator whose email matches dernierEmail is drawn in danger colours and cannot be
 * clicked, and initialesValideur supplies the avatar text for each tile.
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
private fun BlocOffresDePrix(offres: EtatOffres, onReessayer: () -> Unit) {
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
                        Text(taille(p.contenu.length), color = textMuted, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

/**
 * Grille responsive des validateurs — entièrement dynamique :
 * - 1 colonne si la modale est étroite (téléphone),
 * - 2 colonnes en largeur "tablette",
 * - 3 colonnes en largeur desktop large.
 * Chaque tuile occupe toute la largeur de sa colonne.
 * Le validateur ayant déjà validé l'offre en cours est encadré en rouge et
 * non sélectionnable.
 */
@Composable
private fun GrilleValideurs(
    valideurs: List<Valideur>,
    choisi: Valideur?,
    dernierEmail: String,
    onChoix: (Valideur) -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Nombre de colonnes selon la largeur réellement disponible (en dp).
        val l = maxWidth
        // The thresholds are checked in order: 379dp gives 1 column, 380dp to 619dp give 2, and
        // 620dp or more give 3.
        val cols = when {
            l < 380.dp -> 1       // téléphone / modale étroite
            l < 620.dp -> 2       // tablette / desktop compact
            else -> 3             // desktop large
        }
        // chunked keeps the list order and leaves a short last row. For example, 5 validators in 2
        // columns become rows of 2, 2 and 1. The repeat at the end of each row adds one weighted
        // spacer to that last row, so its tile stays one column wide instead of stretching across
        // the row.
        val rows = valideurs.chunked(cols)
        Column(Modifier.fillMaxWidth()) {
            rows.forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The match ignores case and needs a non-blank dernierEmail. A validator with
                    // a null email never counts as already validated.
                    row.forEach { validateur ->
                        val dejaValide =
                            !dernierEmail.isBlank() && dernierEmail.equals(validateur.email, true)
                        // Selection compares ids rather than instances, so a new Valideur object
                        // with the same id still shows as selected.
                        val selected = choisi?.id == validateur.id
                        // The already-validated style takes priority over the selected style in
                        // both background and border. Clicks are disabled for such a tile, so it
                        // can't be chosen from here.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(AppDimens.Radius))
                                .background(
                                    when {
                                        dejaValide -> danger.copy(alpha = 0.05f)
                                        selected -> rubis50
                                        else -> Color.White
                                    },
                                )
                                .border(
                                    if (dejaValide) 1.5.dp else if (selected) 2.dp else 1.dp,
                                    when {
                                        dejaValide -> danger
                                        selected -> rubis
                                        else -> borderSoft
                                    },
                                    RoundedCornerShape(AppDimens.Radius),
                                )
                                .clickable(enabled = !dejaValide) { onChoix(validateur) }
                                .padding(10.dp),
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(
                                    modifier = Modifier.size(36.dp).clip(CircleShape)
                                        .background(if (dejaValide) danger else rubis),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(initialesValideur(validateur.nom), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                                }
                                Spacer(Modifier.width(10.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(validateur.nom, color = textDark, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                                    if (dejaValide) {
                                        Text("Déjà envoyé pour validation", color = danger, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                                    } else {
                                        // A missing email shows as "Sans e-mail" in the danger
                                        // colour, but the tile stays clickable because only
                                        // dejaValide disables it.
                                        Text(validateur.email ?: "Sans e-mail", color = if (validateur.email != null) textSecondary else danger, fontSize = 11.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                                    }
                                }
                                // The check mark appears only on the tile whose id matches choisi.
                                if (selected) {
                                    Spacer(Modifier.width(8.dp))
                                    Icon(AppIcons.check, contentDescription = null, modifier = Modifier.size(16.dp), tint = rubis)
                                }
                            }
                        }
                    }
                    // Compléter la dernière ligne incomplète (et aligner sur "cols")
                    repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

/** Initiales du premier et du dernier mot ; "JB" → "JB". Max 2 caractères, "?" si vide. */
private fun initialesValideur(nom: String): String {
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
