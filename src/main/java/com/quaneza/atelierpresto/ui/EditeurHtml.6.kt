/*
 * Builds the formatting toolbar of a rich text editor inside a flow row. Each control reads the
 * shared RichTextState (current span style, list and link flags, undo history) to decide whether
 * it looks selected or enabled. Each click writes back through that state's toggle, add or remove
 * calls. The link panel and the enlarged mode are not kept here: the caller passes their flags
 * with change callbacks and owns that state. Insertion menus get the focus requester so focus
 * returns to the editor after they act.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import com.mohamedrejeb.richeditor.model.RichTextState

private val GRIS = Color(0xFF6B7280)
private val BLEU = Color(0xFF1D4ED8)
private val TURQUOISE = Color(0xFF0D9488)
private val ROUGE = Color(0xFFD92D20)

/** Couleurs de texte proposées en pastilles, chacune associée à son libellé accessible.
 *  Première entrée (GRIS) = « Automatique » : elle retire l'éventuelle couleur spécifiée. */
private val COULEURS_TEXTE = listOf(
    GRIS to "Automatique",
    BLEU to "Texte bleu",
    TURQUOISE to "Texte turquoise",
    ROUGE to "Texte rouge",
)

/** Barre de formatage de l'éditeur : annuler / rétablir, gras / italique / souligné,
 *  couleurs de texte, listes, lien, effacement de la mise en forme, menus d'insertion
 *  et bascule d'agrandissement de la zone de texte. */
@Composable
internal fun FlowRowScope.BarreFormat(
    etat: RichTextState,
    style: SpanStyle,
    menus: List<MenuEditeur>,
    remplir: Boolean,
    lienOuvert: Boolean,
    onLienOuvertChange: (Boolean) -> Unit,
    focus: FocusRequester,
    agrandi: Boolean,
    onAgrandiChange: (Boolean) -> Unit,
) {
        // Annuler / rétablir (historique interne de l'éditeur).
        BoutonIcone(
            icone = AppIcons.annuler, description = "Annuler (Ctrl+Z)",
            selectionne = false, actif = etat.history.canUndo, onClick = { etat.history.undo() },
        )
        // Enabled only while the history's canRedo is true, so the button is greyed out when there
        // is nothing to redo.
        BoutonIcone(
            icone = AppIcons.retablir, description = "Rétablir (Ctrl+Y)",
            selectionne = false, actif = etat.history.canRedo, onClick = { etat.history.redo() },
        )
        Separateur()

        // Gras / italique / souligné = basculements de style sur la sélection (cumulables).
        val gras = style.fontWeight == FontWeight.Bold
        // Shown as selected only when the weight is exactly Bold, so text in SemiBold or ExtraBold
        // does not light it up. The ExtraBold text style only draws the button's letter.
        BoutonStyle(
            "G", "Gras (Ctrl+B)", gras,
            TextStyle(fontWeight = FontWeight.ExtraBold),
        ) { etat.toggleSpanStyle(SpanStyle(fontWeight = FontWeight.Bold)) }
        val italique = style.fontStyle == FontStyle.Italic
        BoutonStyle(
            "I", "Italique (Ctrl+I)", italique,
            TextStyle(fontWeight = FontWeight.SemiBold, fontStyle = FontStyle.Italic),
        ) { etat.toggleSpanStyle(SpanStyle(fontStyle = FontStyle.Italic)) }
        // The decoration may be null or a combination such as underline plus line-through.
        // contains catches the combined case, and comparing with true counts null as not
        // underlined.
        val souligne = style.textDecoration?.contains(TextDecoration.Underline) == true
        BoutonStyle(
            "S", "Souligné (Ctrl+U)", souligne,
            TextStyle(fontWeight = FontWeight.SemiBold, textDecoration = TextDecoration.Underline),
        ) { etat.toggleSpanStyle(SpanStyle(textDecoration = TextDecoration.Underline)) }
        Separateur()

        // Palette de couleurs du texte : une pastille par couleur ; un clic retire la
        // couleur spécifiée puis applique la nouvelle (sauf pour « Automatique »).
        COULEURS_TEXTE.forEachIndexed { index, (couleur, nom) ->
            // « Automatique » (1re) est active s'il n'y a pas de couleur spécifiée.
            val active = if (index == 0) !style.color.isSpecifiedCouleur() || style.color == couleur
                         else style.color == couleur
            // If the text carries an explicit GRIS color, the first swatch also appears active
            // because it equals the specified color. A click on it then removes that gray.
            PastilleCouleur(couleur, nom, active) {
                // The current color is removed before any new one is added, so the selection keeps
                // only one color span. For example, going from blue to red removes the blue span
                // and then adds red.
                if (style.color.isSpecifiedCouleur()) etat.removeSpanStyle(SpanStyle(color = style.color))
                // Index 0 (« Automatique ») stops after the removal, which leaves the text with no
                // specified color.
                if (index != 0) etat.addSpanStyle(SpanStyle(color = couleur))
            }
        }
        Separateur()

        // Listes (bascule) : bouton sélectionné tant que le paragraphe est dans ce type de liste.
        BoutonIcone(
            icone = AppIcons.listeAPuces, description = "Liste à puces",
            selectionne = etat.isUnorderedList, onClick = { etat.toggleUnorderedList() },
        )
        BoutonIcone(
            icone = AppIcons.listeNumerotee, description = "Liste numérotée",
            selectionne = etat.isOrderedList, onClick = { etat.toggleOrderedList() },
        )
        Separateur()

        // Lien : ouvre ou ferme la saisie du lien ; « Modifier » si la sélection est déjà un lien.
        BoutonIcone(
            icone = AppIcons.lien,
            description = if (etat.isLink) "Modifier le lien (Ctrl+K)" else "Insérer un lien (Ctrl+K)",
            selectionne = etat.isLink || lienOuvert,
            onClick = { onLienOuvertChange(!lienOuvert) },
        )
        // Effacer la mise en forme : retire le style de caractère.
        BoutonIcone(
            icone = AppIcons.effacerFormat, description = "Effacer la mise en forme",
            selectionne = false, onClick = { etat.clearSpanStyles() },
        )

        // Menus d'insertion ; le focus est rendu à l'éditeur.
        menus.forEach { menu ->
            BoutonMenu(menu, focus::requestFocus)
        }

        // Bascule agrandir ↔ réduire la zone de texte, poussée à droite (weight).
        // Absente en mode remplissage.
        if (!remplir) {
            // weight(1f) takes the remaining width of the current row, which pushes the toggle to
            // the end of that row. weight is available here because the receiver is FlowRowScope.
            Spacer(Modifier.weight(1f))
            // The icon and label show what the click will do. The click sends the inverse of
            // agrandi to the caller, which must feed the new value back for the button to change.
            BoutonIcone(
                icone = if (agrandi) AppIcons.reduire else AppIcons.agrandir,
                description = if (agrandi) "Réduire la zone de texte" else "Agrandir la zone de texte",
                selectionne = agrandi, onClick = { onAgrandiChange(!agrandi) },
            )
        }
}
