/*
 * Draws, inside a column, the validation block of a supplier order. It shows one button per action
 * that ActionCommande says is possible for the order, then an optional error banner, then a
 * summary of each validation step. Each button's style depends on whether refus returns null for
 * the current user and on estRenvoi. The function keeps no state: the message and the click
 * handling both come from the caller.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.ActionCommande
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.Utilisateur

// Contenu du bloc de validation : un bouton par action possible, le message éventuel
// et le détail des étapes de validation.
@Composable
internal fun ColumnScope.blocValidationSection(
    message: String?,
    c: CommandeFournisseur,
    utilisateur: Utilisateur?,
    onAction: (ActionCommande) -> Unit
) {
    // Filtering keeps the order of progression, so the buttons always appear in that sequence;
    // actions where possible(c) is false get no button at all.
    val actions = ActionCommande.progression.filter { it.possible(c) }
    actions.forEach { a ->
        val autorisee = a.refus(c, utilisateur) == null
        // Branch order matters: an authorised resend must be caught before the plain authorised
        // case, or it would get the gradient style. Every branch, including the unauthorised one,
        // still calls onAction, so the caller decides what an unauthorised press does.
        when {
            // Renvoi : bouton doux.
            autorisee && a.estRenvoi(c) ->
                SoftButton(a.libelle(c), { onAction(a) }, Modifier.fillMaxWidth(),
                    icon = AppIcons.send, height = 40.dp)
            // Action autorisée : dégradé mis en avant.
            autorisee ->
                GradientButton(a.libelle(c), { onAction(a) }, Modifier.fillMaxWidth(),
                    icon = if (a == ActionCommande.ENVOYER) AppIcons.send else AppIcons.check,
                    height = 40.dp)
            // Action affichée mais non autorisée : atténué.
            else -> SoftButton(a.libelle(c), { onAction(a) }, Modifier.fillMaxWidth(),
                fg = textMuted, bg = surfaceSoft)
        }
    }
    // Nothing is drawn when message is null, but an empty string still shows the red banner.
    message?.let { msg ->
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(dangerSoft)
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(AppIcons.alert, null, tint = danger, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(8.dp))
            Text(msg, color = danger, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
    // The divider appears only when at least one button was drawn above it.
    if (actions.isNotEmpty()) HorizontalDivider(color = line)
    // Résumé des validations (date et utilisateur de chaque étape).
    val v = c.validation
    LigneInfo("Rédacteur", c.redacteur)
    LigneInfo("Envoyée le", v.demandeEnvoyeeLe)
    // The two "requested" rows are skipped when blank, while every other row is always passed to
    // LigneInfo whatever its value.
    if (v.verificationDemandeeA.isNotBlank()) LigneInfo("À vérifier par", v.verificationDemandeeA)
    LigneInfo("Vérificateur", v.verificateur)
    LigneInfo("Vérifiée le", v.verifieeLe)
    if (v.approbationDemandeeA.isNotBlank()) LigneInfo("À approuver par", v.approbationDemandeeA)
    LigneInfo("Approbateur", v.approbateur)
    LigneInfo("Approuvée le", v.approuveeLe)
    LigneInfo("Expéditeur", v.expediteur)
    LigneInfo("Cde envoyée le", v.commandeEnvoyeeLe)
}
