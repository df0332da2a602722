/*
 * The shared building blocks of the screens and dialogs: buttons, pills, cards, form fields,
 * table rows, the loading, error and empty states, and the screen header. They draw with the
 * palette, shapes and type scale of Theme.kt. Several parameters have a second name because the
 * screens were written with both; the second one, when given, wins over the first.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Straighten
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ---------------------------------------------------------------------------
// Boutons
// ---------------------------------------------------------------------------

/** Bouton discret : texte et icône teintés sur fond doux (primary sur primarySoft par défaut). */
@Composable
fun SoftButton(
    label: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    color: Color = primary,
    bg: Color = primarySoft,
    height: Dp = 38.dp,
    text: String? = null, leadingIcon: ImageVector? = null, leading: ImageVector? = null,
    contentColor: Color? = null, textColor: Color? = null, fg: Color? = null, tint: Color? = null,
    tone: Color? = null, accent: Color? = null,
    background: Color? = null, containerColor: Color? = null, fond: Color? = null,
    minHeight: Dp? = null, contentHeight: Dp? = null, hauteur: Dp? = null,
) {
    // The first non-null of contentColor, textColor, fg, tint, tone and accent wins, else color.
    // With tint = danger and color = teal, the button is danger. The same tint colours the surface
    // content, the icon and the text.
    val teinte = contentColor ?: textColor ?: fg ?: tint ?: tone ?: accent ?: color
    // leadingIcon wins over leading, which wins over icon; with all three null, no icon or spacer
    // is drawn.
    val icone = leadingIcon ?: leading ?: icon
    // Surface with onClick handles the click and its ripple. The height is fixed, taken from the
    // first non-null of minHeight, contentHeight and hauteur, else height (38dp).
    Surface(
        onClick = onClick,
        modifier = modifier.height(minHeight ?: contentHeight ?: hauteur ?: height),
        shape = RoundedCornerShape(12.dp),
        color = background ?: containerColor ?: fond ?: bg,
        contentColor = teinte
    ) {
        Row(
            Modifier.padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            if (icone != null) {
                Icon(icone, null, Modifier.size(16.dp), tint = teinte)
                Spacer(Modifier.width(6.dp))
            }
            // text wins over label when both are given; the label stays on one line.
            Text(text ?: label, style = MaterialTheme.typography.labelLarge, color = teinte, maxLines = 1)
        }
    }
}

/** Bouton d'action principal : texte blanc sur le dégradé de la marque (ou sur le pinceau donné). */
@Composable
fun GradientButton(
    text: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    height: Dp = 40.dp,
    brush: Brush = brandGradient,
    label: String? = null, texte: String? = null,
    leadingIcon: ImageVector? = null, leadingEmoji: ImageVector? = null,
    colors: Brush? = null,
) {
    // Same priority as SoftButton: leadingIcon, then leadingEmoji, then icon.
    val icone = leadingIcon ?: leadingEmoji ?: icon
    // Order matters: clip comes before background and clickable, so the gradient and the ripple
    // keep the rounded corners. Padding comes last, so it lies inside the click area.
    Row(
        modifier
            .height(height)
            .clip(RoundedCornerShape(12.dp))
            .background(colors ?: brush)
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        if (icone != null) {
            Icon(icone, null, Modifier.size(17.dp), tint = Color.White)
            Spacer(Modifier.width(8.dp))
        }
        // label wins over texte, which wins over text.
        Text(label ?: texte ?: text, style = MaterialTheme.typography.labelLarge, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/** Bouton rond ne portant qu'une icône. */
@Composable
fun RoundIconButton(
    icon: ImageVector,
    onClick: () -> Unit,
    contentDescription: String? = null,
    tint: Color = textSecondary,
    bg: Color = surfaceSoft,
    size: Dp = 36.dp,
    description: String? = null, fg: Color? = null,
    background: Color? = null, containerColor: Color? = null, taille: Dp? = null,
) {
    // taille wins over size when given.
    val cote = taille ?: size
    Box(
        Modifier.size(cote).clip(CircleShape).background(background ?: containerColor ?: bg).clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The icon is half the diameter: 36dp gives an 18dp icon. description wins over
        // contentDescription, and fg over tint.
        Icon(icon, description ?: contentDescription, Modifier.size(cote * 0.5f), tint = fg ?: tint)
    }
}

/** Pied de formulaire : message d'erreur à gauche, « Annuler » puis le bouton de validation. */
@Composable
fun RowScope.PiedFormulaire(message: String?, libelleValider: String, onValider: () -> Unit, onAnnuler: () -> Unit) {
    // weight(1f) lets the message take the free width and pushes both buttons right; a null
    // message draws an empty text that still holds the slot.
    Text(message ?: "", Modifier.weight(1f), color = danger, style = MaterialTheme.typography.bodyMedium)
    SoftButton("Annuler", onAnnuler, color = textSecondary, bg = surfaceSoft)
    GradientButton(libelleValider, onValider, icon = AppIcons.check)
}

// ---------------------------------------------------------------------------
// Pastilles, tuiles, cartes
// ---------------------------------------------------------------------------

/** Petite étiquette arrondie : texte coloré sur fond doux. */
@Composable
fun Pill(
    text: String,
    color: Color = primary,
    bg: Color = primarySoft,
    modifier: Modifier = Modifier,
    bold: Boolean = false,
    compact: Boolean = false,
    fg: Color? = null, strong: Boolean = false,
) {
    // RoundedCornerShape(50) is a 50 percent radius, so the ends are fully round whatever the
    // width. Compact mode gives 11sp text with 8 by 2dp padding, otherwise 12sp with 10 by 4dp.
    Text(
        text,
        modifier
            .clip(RoundedCornerShape(50))
            .background(bg)
            .padding(horizontal = if (compact) 8.dp else 10.dp, vertical = if (compact) 2.dp else 4.dp),
        color = fg ?: color,
        fontSize = if (compact) 11.sp else 12.sp,
        fontWeight = if (bold || strong) FontWeight.Bold else FontWeight.SemiBold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

/** Pastille de filtre : pleine dans sa couleur quand elle est choisie. */
@Composable
fun FilterPill(label: String, selected: Boolean, onClick: () -> Unit, accent: Color = primary, dot: Boolean = true) {
    // When selected, the fill and the border both take the accent colour. Otherwise the card
    // colour shows with a thin line border.
    Row(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) accent else surfaceCard)
            .border(1.dp, if (selected) accent else line, RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The dot turns white when selected so that it stays visible on the accent fill.
        if (dot) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(if (selected) Color.White else accent))
            Spacer(Modifier.width(6.dp))
        }
        Text(label, color = if (selected) Color.White else textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/** Pastille de choix dans une liste courte (imputation, affectation, contact) : pleine quand choisie. */
@Composable
fun Pastille(texte: String, choisie: Boolean, onClick: () -> Unit) {
    // Padding comes after clickable, so the whole pill reacts to taps.
    Text(
        texte,
        Modifier
            .clip(RoundedCornerShape(50))
            .background(if (choisie) primary else surfaceSoft)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (choisie) Color.White else textDark,
        fontSize = 13.sp,
        fontWeight = if (choisie) FontWeight.SemiBold else FontWeight.Medium,
        maxLines = 1
    )
}

/** Carré arrondi portant une icône teintée. */
@Composable
fun IconTile(icon: ImageVector, tint: Color = primary, bg: Color = primarySoft, size: Dp = 36.dp, iconTint: Color? = null) {
    // The corner radius is 30 percent of the side and the icon 55 percent: a 36dp tile has a
    // 10.8dp radius and a 19.8dp icon. iconTint wins over tint.
    Box(Modifier.size(size).clip(RoundedCornerShape(size * 0.3f)).background(bg), contentAlignment = Alignment.Center) {
        Icon(icon, null, Modifier.size(size * 0.55f), tint = iconTint ?: tint)
    }
}

/** Carré au dégradé de la marque, icône blanche (en-têtes d'écran et de modale). */
@Composable
fun GradientTile(icon: ImageVector, tileSize: Dp = 48.dp, size: Dp? = null) {
    // size wins over tileSize; ScreenHeader passes 52dp as tileSize.
    val cote = size ?: tileSize
    Box(Modifier.size(cote).clip(RoundedCornerShape(cote * 0.3f)).background(brandGradient), contentAlignment = Alignment.Center) {
        Icon(icon, null, Modifier.size(cote * 0.5f), tint = Color.White)
    }
}

/** Carte blanche arrondie, bordée d'un filet. */
@Composable
fun PrestoCard(
    modifier: Modifier = Modifier,
    padding: PaddingValues = PaddingValues(16.dp),
    contentPadding: PaddingValues? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // The border and shadow are drawn by the Surface around the padded column.
    Surface(modifier, shape = RoundedCornerShape(20.dp), color = surfaceCard, border = BorderStroke(1.dp, line), shadowElevation = 1.dp) {
        // contentPadding wins over padding; GestionUtilisateurs passes zero padding so its list
        // reaches the edges.
        Column(Modifier.padding(contentPadding ?: padding), content = content)
    }
}

/** Tuile de chiffre clé : icône, petit titre, grande valeur. */
@Composable
fun HighlightTile(
    title: String,
    value: String,
    icon: ImageVector,
    tint: Color = primary,
    bg: Color = primarySoft,
    modifier: Modifier = Modifier,
    iconTint: Color? = null, backgroundTint: Color? = null,
) {
    Row(
        modifier.clip(RoundedCornerShape(14.dp)).background(surfaceCard).border(1.dp, line, RoundedCornerShape(14.dp)).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // iconTint and backgroundTint override tint and bg; the tile is fixed at 40dp.
        IconTile(icon, iconTint ?: tint, backgroundTint ?: bg, 40.dp)
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, style = MaterialTheme.typography.labelMedium, color = textSecondary)
            // The value shrinks to the tile's width rather than losing its last digits or currency.
            val style = MaterialTheme.typography.headlineMedium
            // Steps down from headlineMedium's size to 12sp at the smallest; below that the single
            // line no longer shrinks.
            Text(value, style = style, color = ink, maxLines = 1, autoSize = TextAutoSize.StepBased(12.sp, style.fontSize))
        }
    }
}

/** Section de formulaire : carte à en-tête (tuile d'icône et titre) puis son contenu. */
@Composable
fun FormSection(
    title: String = "",
    icon: ImageVector? = null,
    accent: Color = primary,
    accentSoft: Color = primarySoft,
    modifier: Modifier = Modifier,
    spacing: Dp = 10.dp,
    titre: String? = null, icone: ImageVector? = null,
    couleur: Color? = null, tint: Color? = null, fond: Color? = null, iconBg: Color? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    PrestoCard(modifier) {
        // The icon tile is drawn only when icone or icon is non-null; otherwise the title starts
        // at the left edge.
        Row(verticalAlignment = Alignment.CenterVertically) {
            (icone ?: icon)?.let {
                // Tint priority is couleur, tint, accent; background priority is fond, iconBg,
                // accentSoft.
                IconTile(it, couleur ?: tint ?: accent, fond ?: iconBg ?: accentSoft, 32.dp)
                Spacer(Modifier.width(10.dp))
            }
            Text(titre ?: title, style = MaterialTheme.typography.titleMedium, color = ink)
        }
        Spacer(Modifier.height(12.dp))
        // spacing sets the gap between the children; FormSection's own header gap stays 12dp.
        Column(verticalArrangement = Arrangement.spacedBy(spacing), content = content)
    }
}

/** Texte d'aide discret. */
@Composable
fun Indication(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, color = textMuted, style = MaterialTheme.typography.bodyMedium)
}

// ---------------------------------------------------------------------------
// Champs
// ---------------------------------------------------------------------------

/** Rangée de champs côte à côte ; chaque champ prend sa part avec weight. */
@Composable
fun FormRow(content: @Composable RowScope.() -> Unit) {
    // Top alignment keeps the fields aligned when one of them grows by an error line below it.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top, content = content)
}

/** Libellé de champ : secondaire, bleu quand le champ a le focus, étoile rouge si obligatoire. */
@Composable
private fun LibelleChamp(label: String, actif: Boolean, obligatoire: Boolean) {
    // An empty label draws nothing, not even the 6dp spacer, so the field starts flush.
    if (label.isEmpty()) return
    Row {
        Text(label, color = if (actif) primary else textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        if (obligatoire) Text(" *", color = danger, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
    Spacer(Modifier.height(6.dp))
}

/** Cadre arrondi d'un champ ; bord bleu au focus, rouge en erreur, fond doux en lecture seule. */
private fun Modifier.cadreChamp(focus: Boolean, erreur: Boolean, plein: Boolean) =
    fillMaxWidth()
        .clip(RoundedCornerShape(10.dp))
        .background(if (plein) surfaceSoft else surfaceCard)
        .border(
            if (focus) 1.5.dp else 1.dp,
            when { erreur -> danger; focus -> primary; else -> line },
            RoundedCornerShape(10.dp)
        )
        .heightIn(min = 40.dp)
        .padding(horizontal = 12.dp, vertical = 10.dp)

/** Message d'erreur sous un champ. */
@Composable
private fun ErreurChamp(error: String?) {
    // A null or empty message draws nothing, spacer included.
    if (!error.isNullOrEmpty()) {
        Spacer(Modifier.height(4.dp))
        Text(error, color = danger, fontSize = 11.sp)
    }
}

/** Champ de saisie libellé, avec indication, unité, erreur et lecture seule. */
@Composable
fun FormField(
    label: String = "",
    value: String = "",
    onValueChange: (String) -> Unit = {},
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    error: String? = null,
    readOnly: Boolean = false,
    singleLine: Boolean = true,
    suffix: String? = null,
    isObligatoire: Boolean = false,
    mono: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    libelle: String? = null, valeur: String? = null,
    onValeurChange: ((String) -> Unit)? = null, onChange: ((String) -> Unit)? = null,
    hint: String? = null, lecture: Boolean = false, unit: String? = null, trailing: String? = null,
    clavier: KeyboardOptions? = null,
    fondRempli: Boolean = false,
) {
    // The same interaction source is given to BasicTextField, so focus can be read here to colour
    // the label and the frame.
    val interaction = remember { MutableInteractionSource() }
    val focus by interaction.collectIsFocusedAsState()
    val texte = valeur ?: value
    // Either flag makes the field read-only: text goes secondary and the soft background appears.
    val seule = readOnly || lecture
    val unite = suffix ?: unit ?: trailing
    Column(modifier) {
        LibelleChamp(libelle ?: label, focus, isObligatoire)
        // onValeurChange wins over onChange, which wins over onValueChange. The decoration frame
        // never shows the focus border on a read-only field, and shows red whenever error is
        // non-empty.
        BasicTextField(
            value = texte,
            onValueChange = onValeurChange ?: onChange ?: onValueChange,
            readOnly = seule,
            singleLine = singleLine,
            interactionSource = interaction,
            keyboardOptions = clavier ?: keyboardOptions,
            keyboardActions = keyboardActions,
            visualTransformation = visualTransformation,
            textStyle = TextStyle(
                color = if (seule) textSecondary else textDark, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                fontFamily = if (mono) FontFamily.Monospace else FontFamily.Default
            ),
            cursorBrush = SolidColor(primary),
            modifier = Modifier.fillMaxWidth(),
            decorationBox = { champ ->
                Row(Modifier.cadreChamp(focus && !seule, !error.isNullOrEmpty(), seule || fondRempli), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) {
                        // The placeholder, or hint when it is null, sits under the input only
                        // while the text is empty, and disappears at the first character.
                        if (texte.isEmpty()) (placeholder ?: hint)?.let { Text(it, color = textMuted, fontSize = 14.sp, maxLines = 1) }
                        champ()
                    }
                    // The unit comes from suffix, unit or trailing, in that order; it stays
                    // outside the input's weighted box.
                    if (unite != null) Text(unite, color = textMuted, fontSize = 13.sp, modifier = Modifier.padding(start = 8.dp))
                }
            }
        )
        ErreurChamp(error)
    }
}

/**
 * Champ de date « jj/mm/aaaa » : seuls les chiffres se saisissent, les barres s'ajoutent à
 * l'affichage et la valeur rendue est la date formatée.
 */
@Composable
fun DateFormField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    readOnly: Boolean = false,
    mandatory: Boolean = false,
    fondRempli: Boolean = false,
    lecture: Boolean = false,
) {
    // The field shows only digits, at most 8. Each change is filtered and capped the same way,
    // then formatted: typing 24032026 sends "24/03/2026" to onValueChange.
    FormField(
        label, value.filter(Char::isDigit).take(8), { onValueChange(formatDateDigits(it.filter(Char::isDigit).take(8))) }, modifier,
        placeholder = "jj/mm/aaaa", readOnly = readOnly || lecture, isObligatoire = mandatory, fondRempli = fondRempli,
        keyboardOptions = KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Number),
        visualTransformation = DateVisualTransformation
    )
}

/** « 2403 » → « 24/03 », « 24032026 » → « 24/03/2026 » : une barre après le 2e et le 4e chiffre. */
fun formatDateDigits(digits: String): String = buildString {
    // A slash goes before index 2 and index 4. "2" stays "2", "24031" becomes "24/03/1", and an
    // empty string stays empty.
    digits.forEachIndexed { i, c ->
        if (i == 2 || i == 4) append('/')
        append(c)
    }
}

/** Liste déroulante libellée : affiche la valeur, ouvre les options au clic. */
@Composable
fun <T> SelectFormField(
    label: String,
    value: String,
    options: List<T> = emptyList(),
    optionLabel: (T) -> String = { it.toString() },
    selected: T? = null,
    onSelect: (T) -> Unit = {},
    modifier: Modifier = Modifier,
    error: String? = null,
    readOnly: Boolean = false,
    disabled: Boolean = false,
    disabledHint: String? = null,
    placeholder: String? = null,
    items: List<T>? = null, labelOf: ((T) -> String)? = null,
    selectedOption: T? = null, onOptionSelected: ((T) -> Unit)? = null,
) {
    var ouvert by remember { mutableStateOf(false) }
    // readOnly and disabled both block opening and hide the chevron; only disabled shows
    // disabledHint.
    val inactif = readOnly || disabled
    // selectedOption wins over selected, and labelOf over optionLabel. items wins over options
    // below.
    val choisi = selectedOption ?: selected
    val libelleDe = labelOf ?: optionLabel
    Column(modifier) {
        // The label turns blue while the menu is open; it is never marked obligatory.
        LibelleChamp(label, ouvert, false)
        Box {
            Row(
                Modifier.cadreChamp(ouvert, !error.isNullOrEmpty(), inactif).clickable(enabled = !inactif) { ouvert = true },
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Emptiness is judged on value, the caller's text, not on the selected option.
                val vide = value.isEmpty()
                // disabledHint shows first when disabled. Then, for an empty value, the
                // placeholder or nothing; otherwise the value itself.
                Text(
                    if (disabled && disabledHint != null) disabledHint else if (vide) placeholder ?: "" else value,
                    Modifier.weight(1f),
                    color = if (vide || inactif) textMuted else textDark, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                if (!inactif) Icon(AppIcons.chevronDown, null, Modifier.size(18.dp), tint = textSecondary)
            }
            // Anchored in the Box, so the menu opens under the field. Options are compared to the
            // choice with ==, and the matching one gets the check mark.
            DropdownMenu(ouvert, { ouvert = false }, containerColor = surfaceCard) {
                (items ?: options).forEach { o ->
                    DropdownMenuItem(
                        text = { Text(libelleDe(o), color = if (o == choisi) primary else textDark, fontSize = 14.sp) },
                        onClick = { ouvert = false; (onOptionSelected ?: onSelect)(o) },
                        trailingIcon = if (o == choisi) { { Icon(AppIcons.check, null, tint = primary) } } else null
                    )
                }
            }
        }
        ErreurChamp(error)
    }
}

/** Champ de recherche arrondi, loupe à gauche. */
@Composable
fun SearchField(
    value: String = "",
    onValueChange: (String) -> Unit = {},
    placeholder: String = "",
    modifier: Modifier = Modifier,
    query: String? = null, onChangementRequete: ((String) -> Unit)? = null, vide: String? = null,
) {
    // query and onChangementRequete win over value and onValueChange, and vide wins over
    // placeholder.
    val texte = query ?: value
    BasicTextField(
        value = texte,
        onValueChange = onChangementRequete ?: onValueChange,
        singleLine = true,
        textStyle = TextStyle(color = textDark, fontSize = 14.sp),
        cursorBrush = SolidColor(primary),
        modifier = modifier,
        decorationBox = { champ ->
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(surfaceCard)
                    .border(1.dp, line, RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(AppIcons.search, null, Modifier.size(18.dp), tint = textMuted)
                Spacer(Modifier.width(8.dp))
                Box(Modifier.weight(1f)) {
                    if (texte.isEmpty()) Text(vide ?: placeholder, color = textMuted, fontSize = 14.sp, maxLines = 1)
                    champ()
                }
            }
        }
    )
}

/** Choix exclusif entre quelques options, en segments. */
@Composable
fun <T> SegmentedControl(
    options: List<T>,
    selected: T,
    label: (T) -> String = { it.toString() },
    onSelected: (T) -> Unit = {},
    siteLabel: ((T) -> String)? = null,
    onSelect: ((T) -> Unit)? = null,
) {
    Row(Modifier.clip(RoundedCornerShape(12.dp)).background(surfaceSoft).padding(3.dp)) {
        options.forEach { o ->
            val choisi = o == selected
            // siteLabel wins over label, and onSelect over onSelected. If no option equals
            // selected, no segment is highlighted.
            Text(
                (siteLabel ?: label)(o),
                Modifier
                    .clip(RoundedCornerShape(9.dp))
                    .background(if (choisi) surfaceCard else Color.Transparent)
                    .clickable { (onSelect ?: onSelected)(o) }
                    .padding(horizontal = 14.dp, vertical = 7.dp),
                color = if (choisi) primary else textSecondary,
                fontSize = 13.sp,
                fontWeight = if (choisi) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1
            )
        }
    }
}

// ---------------------------------------------------------------------------
// Tableaux
// ---------------------------------------------------------------------------

/** Bandeau d'en-tête d'un tableau ; les cellules se partagent la largeur par weight. */
@Composable
fun TableHeaderRow(content: @Composable RowScope.() -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().background(TableHeaderBg).padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = content
        )
        // The divider sits under the header band, outside its padding, so it spans the full width.
        HorizontalDivider(color = line)
    }
}

/** Titre de colonne, en petites capitales discrètes. */
@Composable
fun RowScope.TableHeaderCell(
    text: String,
    modifier: Modifier = Modifier,
    weight: Float? = null,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
) {
    // The title is upper-cased and given a weight only when one is passed. End and
    // CenterHorizontally map to their text alignment; every other alignment falls back to Start.
    Text(
        text.uppercase(),
        modifier.then(if (weight != null) Modifier.weight(weight) else Modifier),
        color = textMuted,
        style = MaterialTheme.typography.labelSmall,
        textAlign = when (horizontalAlignment) {
            Alignment.End -> TextAlign.End
            Alignment.CenterHorizontally -> TextAlign.Center
            else -> TextAlign.Start
        },
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

/** Texte de cellule sur une ligne, tronqué au besoin. */
@Composable
fun CellText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = textDark,
    fontWeight: FontWeight? = null,
    weight: FontWeight? = null, weight2: FontWeight? = null,
) {
    // fontWeight wins over weight, then weight2; with all three null the text uses the default
    // weight.
    Text(
        text, modifier, color = color, fontSize = 13.sp, fontWeight = fontWeight ?: weight ?: weight2,
        maxLines = 1, overflow = TextOverflow.Ellipsis
    )
}

// ---------------------------------------------------------------------------
// États et en-tête d'écran
// ---------------------------------------------------------------------------

/** Attente : roue et message, centrés. */
@Composable
fun LoadingState(message: String) {
    Column(Modifier.fillMaxWidth().padding(vertical = 40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator(Modifier.size(32.dp), color = primary, strokeWidth = 3.dp)
        Spacer(Modifier.height(14.dp))
        Text(message, color = textSecondary, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Échec : icône d'alerte, titre, message et, si fourni, « Réessayer ». */
@Composable
fun ErrorState(title: String, message: String, onRetry: (() -> Unit)? = null) {
    // The retry button appears only when onRetry is given.
    EtatCentre(AppIcons.alert, danger, dangerSoft, title, message) {
        onRetry?.let { SoftButton("Réessayer", it, icon = AppIcons.reset) }
    }
}

/** Rien à montrer : icône, titre, message et, si fourni, un bouton pour tout réinitialiser. */
@Composable
fun EmptyState(title: String, message: String, onAction: (() -> Unit)? = null, icon: ImageVector? = null) {
    // The search icon is the default; the reset button appears only with onAction.
    EtatCentre(icon ?: AppIcons.search, textMuted, surfaceSoft, title, message) {
        onAction?.let { SoftButton("Réinitialiser", it, icon = AppIcons.reset) }
    }
}

/**
 * Shared centred layout of the error and empty states; action may draw nothing.
 */
@Composable
private fun EtatCentre(icon: ImageVector, tint: Color, bg: Color, title: String, message: String, action: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 36.dp, horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        IconTile(icon, tint, bg, 52.dp)
        Text(title, style = MaterialTheme.typography.titleLarge, color = ink, textAlign = TextAlign.Center)
        Text(message, style = MaterialTheme.typography.bodyMedium, color = textSecondary, textAlign = TextAlign.Center)
        action()
    }
}

/** En-tête d'écran : tuile dégradée, titre, sous-titre et actions à droite. */
@Composable
fun ScreenHeader(title: String, subtitle: String, icon: ImageVector, trailing: @Composable RowScope.() -> Unit = {}) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Passed positionally as tileSize, so the header tile is 52dp.
        GradientTile(icon, 52.dp)
        Spacer(Modifier.width(16.dp))
        // weight(1f) lets the title take the free width and keeps the trailing actions at the
        // right edge; the subtitle is cut after two lines.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.headlineLarge, color = ink)
            Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = textSecondary, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically, content = trailing)
    }
}

// ---------------------------------------------------------------------------
// Tiges et écrous, pièces jointes
// ---------------------------------------------------------------------------

/** Libellé d'un type de fiche : « ECROUS », « TIGES » ou « TIGES_ECROUS ». */
fun typeLabel(type: String): String = when (type) {
    "ECROUS" -> "Écrous"
    "TIGES_ECROUS" -> "Tiges + écrous"
    else -> "Tiges"
}

/** Icône d'un type de fiche. */
fun typeIcon(type: String): ImageVector = when (type) {
    "ECROUS" -> AppIcons.nut
    "TIGES_ECROUS" -> AppIcons.layers
    else -> Icons.Rounded.Straighten
}

/** Pastille de type : écrous en ambre, tiges + écrous en violet, tiges en sarcelle. */
@Composable
fun TypePill(type: String) = when (type) {
    "ECROUS" -> Pill(typeLabel(type), statusAttenteText, amberSoft, compact = true)
    "TIGES_ECROUS" -> Pill(typeLabel(type), violet, violetSoft, compact = true)
    else -> Pill(typeLabel(type), teal, tealSoft, compact = true)
}

/** Taille lisible d'un fichier : « 820 o », « 12 Ko », « 1,2 Mo ». */
fun taille(octets: Int): String = when {
    // Below 1024 the count is shown in bytes, negatives included: -5 gives "-5 o".
    octets < 1024 -> "$octets o"
    // Integer division truncates: 1536 gives "1 Ko". At 1048576 the megabyte branch passes 1.0
    // with one requested decimal to formatNumber.
    octets < 1024 * 1024 -> "${octets / 1024} Ko"
    else -> formatNumber(octets / (1024.0 * 1024.0), 1) + " Mo"
}
