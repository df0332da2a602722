/*
 * Draws the section for adding attachments to an order. It shows an error banner with a retry
 * button when the document types fail to load, and a shared type picker when there are several
 * documents. Below that come one editable card per pending document and a button to add more. The
 * pieces are never changed in place: each edit sends a modified copy through onChange, and removal
 * goes through onRetirer, so the caller owns the list and the next recomposition shows the result.
 * The tentative flag holds back the required-field messages until an attempt has been made.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.ElementReference

// Contenu de la section d'ajout : erreur de chargement des types, choix d'un type commun,
// une carte par document (nom, type, retrait) et bouton d'ajout.
@Composable
internal fun ColumnScope.sectionAjoutContent(
    types: EtatListe,
    pieces: List<PieceAAjouter>,
    listeTypes: List<ElementReference>,
    onAjouterAutres: () -> Unit,
    onReessayerTypes: () -> Unit,
    onChange: (PieceAAjouter) -> Unit,
    onRetirer: (PieceAAjouter) -> Unit,
    tentative: Boolean,
) {
    // Only the Erreur state shows this banner; while types are still loading, the per-card
    // selectors show a placeholder instead.
    if (types is EtatListe.Erreur) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Types de pièce indisponibles : ${types.message}", modifier = Modifier.weight(1f),
                color = danger, fontSize = 12.sp,
            )
            SoftButton("Réessayer", onReessayerTypes, icon = AppIcons.reset, height = 32.dp)
        }
    }
    // Passage rapide : un seul type pour tous les documents.
    if (pieces.size > 1 && listeTypes.isNotEmpty()) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Même type pour tous :", color = textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            // The shared value exists only when every piece has the same type. For example, [A, A]
            // gives A, while [A, null] or [A, B] gives null, so the field is left empty.
            val commun = pieces.map { it.type }.distinct().singleOrNull()
            // Choosing a type calls onChange once for each piece, each time with a copy of that
            // piece, so the caller must apply every call and not only the last one.
            SelectFormField(
                "", commun?.libelle ?: "", listeTypes, { it.libelle }, commun,
                { t -> pieces.forEach { onChange(it.copy(type = t)) } }, Modifier.width(260.dp),
            )
        }
    }
    // Keying by p.cle keeps each card's composition state attached to its own document when other
    // documents are removed.
    pieces.forEach { p ->
        key(p.cle) {
            // The pair gives the badge's text color first and its background second, both chosen
            // from the file extension.
            val (couleurExt, fondExt) = couleursExtension(p.extension)
            // A piece carrying an erreur gets a red-tinted background and border, so refused
            // documents stand out.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (p.erreur != null) dangerSoft.copy(alpha = 0.5f) else surfaceLight)
                    .border(1.dp, if (p.erreur != null) danger.copy(alpha = 0.5f) else line, RoundedCornerShape(14.dp))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
            ) {
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Box(
                        modifier = Modifier
                            .padding(top = 22.dp)
                            .size(40.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(fondExt),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The badge text is the extension in capitals, or "?" when it is blank,
                        // cut to four characters. For example, "jpeg" gives "JPEG" and "docx2"
                        // gives "DOCX".
                        Text(
                            p.extension.uppercase().ifBlank { "?" }.take(4), color = couleurExt,
                            fontSize = 10.sp, fontWeight = FontWeight.ExtraBold,
                        )
                    }
                    // The name is edited without its extension, which is shown as a fixed suffix.
                    // A blank name is flagged only once tentative is true.
                    FormField(
                        "Nom du document", p.nom, { onChange(p.copy(nom = it)) }, modifier = Modifier.weight(1f),
                        trailing = if (p.extension.isNotBlank()) ".${p.extension}" else null,
                        error = if (tentative && p.nom.isBlank()) "Obligatoire" else null,
                    )
                    SelectFormField(
                        label = "Type de pièce", value = p.type?.libelle ?: "", items = listeTypes,
                        labelOf = { it.libelle }, selected = p.type, onSelect = { onChange(p.copy(type = it)) },
                        modifier = Modifier.width(220.dp),
                        placeholder = when {
                            // While the list is loading or has failed, the placeholder says so;
                            // otherwise the selector shows no placeholder.
                            types == EtatListe.Chargement -> "Chargement des types…"
                            types is EtatListe.Erreur -> "Types indisponibles"
                            else -> null
                        },
                    )
                    // Retrait du document.
                    Column(
                        modifier = Modifier.padding(top = 22.dp),
                        horizontalAlignment = Alignment.End,
                    ) {
                        RoundIconButton(
                            AppIcons.trash, { onRetirer(p) },
                            contentDescription = "Retirer", tint = danger,
                            size = 34.dp,
                        )
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    modifier = Modifier.padding(start = 50.dp, top = 2.dp),
                ) {
                    // Shows the size of the document content, formatted from its byte count by
                    // taille.
                    Text(taille(p.contenu.size), color = textMuted, fontSize = 11.sp)
                    // Like the name check, a missing type is reported only after an attempt.
                    if (tentative && p.type == null) {
                        Text(
                            "Type à choisir", color = danger, fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // A non-null erreur is shown as the refusal reason beneath the card.
                    p.erreur?.let {
                        Text("Refusé : $it", color = danger, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }
    // This button always appears at the end, even when the list of pieces is empty.
    SoftButton("Ajouter d'autres documents", onAjouterAutres, icon = AppIcons.plus, height = 34.dp)
}
