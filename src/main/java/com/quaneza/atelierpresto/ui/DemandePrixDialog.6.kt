/*
 * Two composables for the price-request screen: a card listing supplier suggestions with add
 * buttons, and a "Suivi demande" section of a DemandePrix. The suggestion card never changes data
 * itself; it passes either the whole list or one suggestion to onAjouter. enCours holds the name of
 * the supplier being added, or null when nothing is running. The "Suivi demande" section lists the
 * request's follow-up details.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.DemandePrix

@Composable
internal fun CarteSuggestions(
    suggestions: List<SuggestionFournisseur>,
    enCours: String?,
    onAjouter: (List<SuggestionFournisseur>) -> Unit,
) {
    // A reference offered by several suppliers counts once: refs [A, B] and [B, C] give 3.
    val nbRefs = suggestions.flatMap { it.refs }.distinct().size
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(amberSoft.copy(alpha = 0.45f))
            .border(1.dp, statusAttenteText.copy(alpha = 0.25f), RoundedCornerShape(14.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(AppIcons.`package`, null, Modifier.size(16.dp), tint = statusAttenteText)
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    "Fournisseurs des articles",
                    color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                )
                // Only counts above 1 get the plural, so 0 reads "0 référence" and 1 reads "1
                // référence".
                val refsTxt = "$nbRefs référence" + if (nbRefs > 1) "s" else ""
                Text(
                    "D'après le catalogue · $refsTxt",
                    color = textSecondary, fontSize = 11.sp,
                )
            }
            // The bulk button appears only with two or more suggestions, since one row's own
            // button covers a single one. Its label switches to "Ajout…" while any add is running,
            // whichever supplier it is for.
            if (suggestions.size > 1) {
                SoftButton(
                    if (enCours != null) "Ajout…" else "Tout ajouter",
                    { onAjouter(suggestions) },
                    icon = AppIcons.plus, accent = statusAttenteText, containerColor = surfaceCard,
                    height = 30.dp,
                )
            }
        }
        suggestions.forEach { s ->
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(surfaceCard)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        s.nom, color = primary, fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    // Refs [X, Y] give "2 articles : X, Y"; long lists are cut with an ellipsis on
                    // one line.
                    val refsTxt = "${s.refs.size} article" +
                        (if (s.refs.size > 1) "s" else "") + " : " + s.refs.joinToString(", ")
                    Text(
                        refsTxt, color = textSecondary, fontSize = 11.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(Modifier.width(8.dp))
                // Rows are matched to enCours by name, so suggestions sharing a nom would all show
                // "…" together.
                val enCoursCeci = enCours == s.nom
                SoftButton(
                    if (enCoursCeci) "…" else "Ajouter",
                    { onAjouter(listOf(s)) },
                    height = 30.dp,
                )
            }
        }
    }
}

/** Section "Suivi demande" : rédacteur, dates, envois et commande de la demande. */
@Composable
internal fun BlocSuiviDemande(c: DemandePrix) {
    FormSection(
        "Suivi demande", AppIcons.calendar, violet, violetSoft, Modifier.fillMaxWidth(),
    ) {
        BlocSuiviDemandeContent(c)
    }
}
