/*
 * Builds parts of a supplier-order editing screen: a framed editable text cell, a numeric cell
 * built on top of it, and a supplier block with the delivery site and collapsible contact details.
 * CelluleNombre keeps its own typed text and sends parsed numbers to its caller. It also
 * overwrites that text whenever the caller passes a value that differs from it. BlocFournisseur switches between
 * showing the imputation and showing SiteSelectorLine. It reports a choice through onEdit as the
 * current CommandeDet followed by the selected one.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.R

// ─── Lignes ─────────────────────────────────────────────────────────────────

/** Cellule texte éditable — bord ambre au focus, fond plus clair hors focus. */
@Composable
private fun CelluleTexte(
    valeur: String,
    onChange: (String) -> Unit,
    modifiable: Boolean,
    modifier: Modifier = Modifier,
    gras: Boolean,
    alignement: TextAlign,
    clavier: KeyboardOptions,
    suffixe: String?,
    interaction: MutableInteractionSource,
    multiligne: Boolean,
) {
    // Focus is read from the same interaction source given to BasicTextField below, so the frame
    // colour and background follow that field's focus alone.
    val focused by interaction.collectIsFocusedAsState()
    // The border fades between accentWarm and light grey instead of jumping when focus changes.
    val bord by animateColorAsState(
        if (focused) accentWarm else colorResource(R.color.colorLightGrey),
        label = "bord-cellule"
    )
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the field take the remaining width of the row, so the optional suffix
        // keeps its natural size at the end.
        BasicTextField(
            value = valeur, onValueChange = onChange, enabled = modifiable,
            textStyle = MaterialTheme.typography.bodyMedium.copy(
                fontWeight = if (gras) FontWeight.ExtraBold else FontWeight.Normal,
                textAlign = alignement, color = corpsTexte,
            ),
            keyboardOptions = clavier,
            singleLine = !multiligne,
            cursorBrush = SolidColor(accentWarm),
            interactionSource = interaction,
            modifier = Modifier.weight(1f),
            // Cadre arrondi autour du champ : fond selon le focus, bord animé.
            decorationBox = { inner ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (focused) surfaceCard else surfaceLight)
                        .border(1.5.dp, bord, RoundedCornerShape(8.dp))
                        .padding(horizontal = 8.dp, vertical = 8.dp)
                ) {
                    // inner() draws the actual text and cursor inside the frame; leaving it out
                    // would show an empty box.
                    inner()
                }
            },
        )
        // The suffix is skipped when it is null or empty, and it follows the field's bold setting
        // so a total and its unit match.
        if (!suffixe.isNullOrEmpty()) {
            Spacer(Modifier.width(4.dp))
            Text(
                suffixe, fontSize = 13.sp, color = secondaryText,
                fontWeight = if (gras) FontWeight.ExtraBold else FontWeight.Normal
            )
        }
    }
}

/** Cellule nombre éditable — ne garde que chiffres, virgule et point, et transmet
 *  la valeur lue à chaque saisie (0 si illisible). */
@Composable
private fun CelluleNombre(
    cle: String,
    valeur: Double,
    decimales: Int,
    onChange: (Double) -> Unit,
    modifiable: Boolean,
    modifier: Modifier = Modifier,
    suffixe: String,
) {
    // When the cell is read-only, the value is reformatted on each recomposition and no local text
    // is kept; the early return skips the editing state below.
    if (!modifiable) {
        // Lecture seule : la saisie est ignorée.
        CelluleTexte(
            valeur = FrFormat.nombre(valeur, decimales),
            onChange = { },
            modifiable = false,
            modifier = modifier,
            gras = false,
            alignement = TextAlign.End,
            clavier = KeyboardOptions(keyboardType = KeyboardType.Number),
            suffixe = suffixe,
            interaction = remember(cle) { MutableInteractionSource() },
            multiligne = false,
        )
        return
    }
    // Raw typed text is kept apart from the numeric value, so partial input such as "12," is not
    // reformatted while the user is still typing.
    var texte by remember { mutableStateOf(FrFormat.nombre(valeur, decimales)) }
    // The effect restarts whenever valeur or decimales change and replaces the typed text with the
    // formatted value from the caller when the typed number no longer matches it.
    androidx.compose.runtime.LaunchedEffect(valeur, decimales) {
        if ((texte.toDoubleFr() ?: 0.0) != valeur) texte = FrFormat.nombre(valeur, decimales)
    }
    CelluleTexte(
        valeur = texte,
        onChange = { saisie ->
            texte = saisie.filter { it.isDigit() || it == ',' || it == '.' }
            onChange(texte.toDoubleFr() ?: 0.0)
        },
        modifiable = modifiable,
        modifier = modifier,
        gras = false,
        alignement = TextAlign.End,
        clavier = KeyboardOptions(keyboardType = KeyboardType.Number),
        suffixe = suffixe,
        interaction = remember(cle) { MutableInteractionSource() },
        multiligne = false,
    )
}


// ─── Helpers ────────────────────────────────────────────────────────────────

/** Bloc fournisseur : imputation + contact/date en bandeau repliable ;
 *  le bouton d'imputation ouvre le sélecteur de site. */
@Composable
private fun BlocFournisseur(
    cde: CommandeDet,
    depot: String?,
    extension: String,
    modifiable: Boolean,
    onEdit: (CommandeDet, CommandeDet) -> Unit,
) {
    // This flag decides whether the imputation is shown as text or as the site selector. It is
    // local to this block.
    var choixImputation by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth()) {
        // With no depot, the whole imputation section, including its spacer, is left out.
        if (depot != null) {
            if (choixImputation && modifiable) {
                // After a site is picked, onEdit gets the current order and the choice, and the
                // selector closes again.
                SiteSelectorLine(extension = extension, modifiable = true,
                    onSelected = { onEdit(cde, it); choixImputation = false })
            } else {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.clickable(enabled = modifiable) {
                        choixImputation = true
                    }
                ) {
                    Imputation(imputation = depot, extension = extension)
                    if (modifiable) {
                        Spacer(Modifier.width(4.dp))
                        RoundIconButton(AppIcons.listeAPuces,
                            onClick = { choixImputation = true },
                            description = "Changer l'imputation (site de livraison)",
                            size = 28.dp)
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
        }
        // Contact + date : bandeau repliable, fermé par défaut.
        val contactRemplis = (!cde.nomContact.isNullOrBlank()) || (!cde.mail.isNullOrBlank()) ||
                (!cde.telephone.isNullOrBlank()) || (!cde.livraison.isNullOrBlank()) ||
                cde.dateLivraison != null
        // The state is keyed on the order reference, so the band returns to closed when a
        // different order is shown.
        val ouvert = remember(cde.reference) { mutableStateOf(false) }
        Row(verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().clickable { ouvert.value = !ouvert.value }) {
            Text("👤 information fournisseur",
                fontSize = 11.sp, color = secondaryText, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f))
            Icon(if (ouvert.value) AppIcons.chevronUp else AppIcons.chevronDown,
                contentDescription = if (ouvert.value) "Refermer le contact fournisseur"
                else "Afficher le contact fournisseur",
                tint = secondaryText, modifier = Modifier.size(18.dp))
        }
        // Each missing contact value is displayed as "—".
        if (ouvert.value) InfoMiniRow(AppIcons.person, contactRemplis, cde.nomContact ?: "—")
        if (ouvert.value) InfoMiniRow(AppIcons.mail, contactRemplis, cde.mail ?: "—")
        if (ouvert.value) InfoMiniRow(AppIcons.phone, contactRemplis, cde.telephone ?: "—")
        if (ouvert.value) {
            // A set dateLivraison, formatted by fmtDate, wins over the free-text livraison. With
            // no date and livraison "matin", the row reads "Livraison : matin".
            InfoMiniRow(AppIcons.calendar, contactRemplis,
                "Livraison : ${cde.dateLivraison?.let { fmtDate(it) } ?: cde.livraison ?: "—"}")
        }
    }
}
