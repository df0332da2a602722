/*
 * Builds an e-mail recipient field that turns typed text into address chips, suggests known
 * contacts and shows a red error line under the field. The parent owns both the committed list and
 * the text being typed, and every change is reported through onAdressesChange and onSaisieChange.
 * The local helper valider does the conversion: it splits the text on separators, appends the new
 * addresses and returns what should stay in the text field. Typing a separator, Done, Enter and
 * losing focus all go through valider. Jeton draws one chip, which can be tapped to edit it,
 * closed to remove it, or right-clicked for a menu.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.PopupProperties
import com.quaneza.atelierpresto.model.ContactMail
import kotlinx.coroutines.launch

/** Séparateurs d'adresses : ; , espace, saut de ligne, tabulation. */
private val SEPARATEURS = charArrayOf(';', ',', ' ', '\n', '\t')
private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

/** Une adresse saisie est-elle un e-mail bien formé ? */
fun emailValide(adresse: String): Boolean = EMAIL.matches(adresse)

/** Adresses d'une saisie pas encore validée en jetons, découpée aux mêmes séparateurs. */
internal fun String.adresses(): List<String> = split(*SEPARATEURS).map { it.trim() }.filter { it.isNotEmpty() }

/**
 * Champ d'adresses multi-valeurs : chaque adresse validée
 * devient un jeton avec son initiale. Suggère les adresses des contacts connus,
 * colore chaque destinataire (couleur principale si valide, couleur d'erreur sinon), et permet d'éditer
 * un jeton (tap) ou de copier l'adresse (clic droit).
 */
@Composable
fun ChampAdresses(
    label: String,
    adresses: List<String>,
    onAdressesChange: (List<String>) -> Unit,
    saisie: String,
    onSaisieChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    errorText: String? = null,
    suggestions: List<ContactMail> = emptyList()
) {
    // This interaction source is shared with the BasicTextField, so focused tracks the text
    // field's focus rather than the whole box.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val focus = remember { FocusRequester() }
    val hasError = errorText != null
    // An error takes priority over focus, so a focused field with an error keeps the danger
    // border.
    val borderColor by animateColorAsState(when {
        hasError -> Danger
        focused -> Primary
        else -> Line
    })
    val bg by animateColorAsState(if (focused) SurfaceCard else SurfaceLight)

    // Transforme le texte tapé en jetons ; si keepTrailing, le dernier morceau reste en saisie.
    fun valider(texte: String, keepTrailing: Boolean): String {
        val morceaux = texte.split(*SEPARATEURS)
        val completes = if (keepTrailing) morceaux.dropLast(1) else morceaux
        // Duplicates are dropped case-insensitively against existing chips and among the new
        // pieces, keeping the first spelling; malformed addresses are not rejected here and become
        // red chips.
        val nouvelles = completes
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .filter { n -> adresses.none { it.equals(n, ignoreCase = true) } }
            .distinctBy { it.lowercase() }
        // The list captured in this composition is extended, and nothing is reported when every
        // piece was empty or already present.
        if (nouvelles.isNotEmpty()) onAdressesChange(adresses + nouvelles)
        // Without keepTrailing, the input is cleared even if every piece was a duplicate.
        return if (keepTrailing) morceaux.last() else ""
    }

    // Finalise la saisie courante dès que le champ perd le focus.
    LaunchedEffect(focused) {
        // Runs at first composition and on every focus change; losing focus commits the whole
        // text, while whitespace-only text is left untouched.
        if (!focused && saisie.isNotBlank()) {
            onSaisieChange(valider(saisie, keepTrailing = false))
        }
    }

    // Suggestions = contacts connus, non déjà présents, filtrés sur le texte tapé.
    val query = saisie.trim()
    // Contacts already chosen are hidden; an empty query shows all the rest, and otherwise the
    // typed text must appear in the email or the name, ignoring case.
    val suggVisibles = suggestions
        .filter { s -> adresses.none { it.equals(s.email, ignoreCase = true) } }
        .filter {
            query.isEmpty() || it.email.contains(query, ignoreCase = true) || it.nom.contains(query, ignoreCase = true)
        }
    // Closing the menu hides it only until the text or the focus changes, because the effect below
    // resets the flag on either key.
    var suggDismissed by remember { mutableStateOf(false) }
    LaunchedEffect(saisie, focused) { suggDismissed = false }
    val density = LocalDensity.current
    // Width in pixels of the whole column, converted to dp to make the suggestion menu at least as
    // wide as the field, with a 300 dp minimum.
    var boxW by remember { mutableStateOf(0) }

    Column(modifier.onSizeChanged { boxW = it.width }) {
        Text(
            text = label,
            color = when { hasError -> Danger; focused -> Primary; else -> TextSecondary },
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(6.dp))

        // Chips and the text field wrap across lines; a click anywhere in the box focuses the text
        // field, and runCatching absorbs the exception requestFocus throws when the requester is
        // not attached.
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 42.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(bg)
                .border(if (focused || hasError) 2.dp else 1.dp, borderColor, RoundedCornerShape(12.dp))
                .clickable(interactionSource = null, indication = null) { runCatching { focus.requestFocus() } }
                .padding(horizontal = 6.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            itemVerticalAlignment = Alignment.CenterVertically
        ) {
            // Tapping a chip moves it back into the text: with chips a and b and "c" typed,
            // tapping b leaves chips a and c and puts "b" in the field; the typed text is kept
            // only if it is not already a chip.
            adresses.forEach { a ->
                Jeton(
                    adresse = a,
                    valide = emailValide(a),
                    onEditer = {
                        // valide la saisie en cours, puis repasse l'adresse au champ en édition
                        val base = adresses - a
                        val cur = saisie.trim()
                        val avant = if (cur.isNotEmpty() && (base.none { it.equals(cur, ignoreCase = true) })) cur else null
                        onAdressesChange(base + listOfNotNull(avant))
                        onSaisieChange(a)
                        runCatching { focus.requestFocus() }
                    },
                    onRetirer = { onAdressesChange(adresses - a) }
                )
            }
            BasicTextField(
                value = saisie,
                onValueChange = { v ->
                    onSaisieChange(if (v.any { it in SEPARATEURS }) valider(v, true) else v)
                },
                singleLine = true,
                interactionSource = interaction,
                cursorBrush = SolidColor(Primary),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = {
                    onSaisieChange(valider(saisie, keepTrailing = false))
                }),
                textStyle = TextStyle(color = TextDark, fontSize = 14.sp, fontWeight = FontWeight.Medium),
                modifier = Modifier
                    .widthIn(min = 160.dp)
                    .weight(1f)
                    .padding(horizontal = 6.dp, vertical = 6.dp)
                    .focusRequester(focus)
                    .onPreviewKeyEvent {
                        // Only KeyDown is handled, so one press acts once, and returning false
                        // lets every other key reach the field.
                        if (it.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        when {
                            // Backspace sur champ vide → retire le dernier jeton
                            it.key == Key.Backspace && saisie.isEmpty() && adresses.isNotEmpty() -> {
                                // Backspace in an empty field removes the last chip and is
                                // consumed so it does nothing else.
                                onAdressesChange(adresses.dropLast(1)); true
                            }
                            // Entrée (Enter physique, hors IME) → valide l'adresse comme un jeton
                            it.key == Key.Enter -> {
                                // A hardware Enter commits all the typed text, and consuming it
                                // keeps the single-line field from handling it.
                                onSaisieChange(valider(saisie, keepTrailing = false)); true
                            }
                            else -> false
                        }
                    },
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.TopStart) {
                        // The placeholder appears only when there are neither chips nor typed
                        // text.
                        if (saisie.isEmpty() && adresses.isEmpty() && placeholder.isNotEmpty()) {
                            Text(placeholder, color = TextMuted, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // The inner field is drawn after the placeholder, so the cursor sits on
                        // top of it.
                        inner()
                    }
                }
            )
        }

        // Suggestions de contacts déjà connus, masquées après fermeture jusqu'à la prochaine frappe.
        DropdownMenu(
            expanded = focused && !suggDismissed && suggVisibles.isNotEmpty(),
            onDismissRequest = { suggDismissed = true },
            modifier = Modifier.width(maxOf(with(density) { boxW.toDp() }, 300.dp)).heightIn(max = 280.dp).background(SurfaceCard),
            properties = PopupProperties(focusable = false)
        ) {
            // Picking a suggestion appends its email without a duplicate check, since present
            // addresses were already filtered out, then clears the input and keeps focus in the
            // field.
            suggVisibles.forEach { s ->
                DropdownMenuItem(
                    leadingIcon = {
                        val init = (s.nom.ifBlank { s.email }).first().uppercase()
                        Box(Modifier.size(26.dp).clip(CircleShape).background(PrimarySoft), contentAlignment = Alignment.Center) {
                            Text(init, color = Primary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                    },
                    text = {
                        Column {
                            // The name line is skipped for contacts without a name, leaving only
                            // the email.
                            if (s.nom.isNotBlank()) Text(s.nom, color = TextDark, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(s.email, color = TextSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    },
                    onClick = {
                        onAdressesChange(adresses + s.email)
                        onSaisieChange("")
                        runCatching { focus.requestFocus() }
                    }
                )
            }
        }

        // The error message goes under the box; hasError has already switched the label and the
        // border to the danger colour.
        if (errorText != null) {
            Spacer(Modifier.height(4.dp))
            Text(errorText, color = Danger, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Draws one address chip, using the primary palette when valide is true and the danger palette
 * otherwise; tapping the chip runs onEditer, and the small close button or the context menu runs
 * onRetirer.
 */
@Composable
private fun Jeton(adresse: String, valide: Boolean, onEditer: () -> Unit, onRetirer: () -> Unit) {
    // One colour is used for the initial's circle, the address text and the close icon.
    val couleur = if (valide) Primary else Danger
    val clipboard = LocalClipboardManager.current
    var menu by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Box {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .height(30.dp)
                .pointerInput(Unit) {
                    // Clic droit = menu contextuel
                    awaitPointerEventScope {
                        // Watches every pointer event without consuming it, so primary clicks
                        // still reach clickable, and a press with the secondary button opens the
                        // menu; since it comes before clip, it covers the whole row.
                        while (true) {
                            val ev = awaitPointerEvent()
                            if (ev.type == PointerEventType.Press && ev.buttons.isSecondaryPressed) menu = true
                        }
                    }
                }
                .clip(RoundedCornerShape(15.dp))
                .background(if (valide) PrimarySoft else DangerSoft)
                .clickable(
                    onClick = onEditer,                              // tap = éditer
                    onClickLabel = "Modifier $adresse"
                )
                .padding(start = 4.dp, end = 4.dp)
        ) {
            Box(Modifier.size(22.dp).clip(CircleShape).background(couleur), contentAlignment = Alignment.Center) {
                Text(adresse.first().uppercase(), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(6.dp))
            Text(adresse, color = couleur, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.widthIn(max = 280.dp))
            Spacer(Modifier.width(2.dp))
            // The close button has its own clickable, which takes the tap so removing a chip does
            // not also start editing it.
            Box(Modifier.size(22.dp).clip(CircleShape).clickable(onClickLabel = "Retirer $adresse", onClick = onRetirer), contentAlignment = Alignment.Center) {
                Icon(AppIcons.close, "Retirer", Modifier.size(13.dp), couleur)
            }
        }

        // Clic droit (souris) = menu : Copier / Modifier / Retirer
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }, modifier = Modifier.background(SurfaceCard)) {
            // Each entry closes the menu before running its action.
            @Composable
            fun Choix(libelle: String, icone: androidx.compose.ui.graphics.vector.ImageVector, teinte: Color, action: () -> Unit) {
                DropdownMenuItem(
                    leadingIcon = { Icon(icone, null, modifier = Modifier.size(16.dp), tint = teinte) },
                    text = { Text(libelle, color = teinte, fontSize = 13.sp, fontWeight = FontWeight.Medium) },
                    onClick = { menu = false; action() }
                )
            }
            // Copies the exact address text of the chip, including an address that failed
            // validation.
            Choix("Copier l'adresse", AppIcons.copy, TextDark) { clipboard.setText(AnnotatedString(adresse)) }
            // onEditer is queued on the composition's coroutine scope instead of being called
            // directly from the menu click.
            Choix("Modifier", AppIcons.edit, TextDark) { scope.launch { onEditer() } }
            Choix("Retirer", AppIcons.close, Danger, onRetirer)
        }
    }
}
