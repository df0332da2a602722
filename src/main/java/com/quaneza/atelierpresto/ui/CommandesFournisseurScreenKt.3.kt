/*
 * Chooses between two layouts of the supplier-orders screen from the width that
 * BoxWithConstraintsScope measures. It wraps the header, the search area, the status sections and
 * the order list as local composable lambdas, so both branches build them from the same state
 * holders and callbacks. The selection and open callbacks and selectionId go to both the sections
 * and the list, so they share a single selection. The wide branch sizes its parts by weight, and
 * the narrow branch gives them fixed heights inside one scroll.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.StatutCommandeFournisseur

// Adaptive layout of the orders screen: the header, the search field, the three status
// sections and the order list, either in a wide two-column arrangement or a narrow
// scrolling column.
@Composable
internal fun BoxWithConstraintsScope.CommandesFournisseurScreenLambda54(
    rechNumero: MutableState<String>,
    rechFournisseur: MutableState<String>,
    fournisseursConnus: MutableState<List<String>>,
    rechAffaire: MutableState<String>,
    queMesCommandes: MutableState<Boolean>,
    filtreStatut: MutableState<StatutCommandeFournisseur?>,
    parStatut: Map<StatutCommandeFournisseur, List<CommandeFournisseur>>,
    selectionner: (CommandeFournisseur) -> Unit,
    ouvrir: (CommandeFournisseur) -> Unit,
    selectionId: MutableState<String?>,
    liste: List<CommandeFournisseur>,
    erreur: MutableState<String?>,
    derniereActualisation: MutableState<String?>,
    rechargement: MutableState<Int>,
    choixNouvelle: MutableState<Boolean>,
) {
    // The layout switch (1050dp) and the padding switch (820dp) are separate thresholds. At a
    // width of 1000dp the layout is the single column, but it still gets 32dp of side padding.
    val wide = maxWidth > 1050.dp
    val hPad = if (maxWidth > 820.dp) 32.dp else 16.dp
    // The lambdas only forward their arguments, so each branch can place the same parts without
    // repeating the state lists.
    val recherche: @Composable () -> Unit = {
        CommandesFournisseurCardContent(
            rechNumero,
            rechFournisseur,
            fournisseursConnus,
            rechAffaire,
            queMesCommandes,
            filtreStatut,
        )
    }
    // The trailing Dp? lets the caller pick the sizing. The wide branch passes null and sizes the
    // section through the modifier's weight, while the narrow branch passes a fixed height.
    val section: @Composable (String, StatutCommandeFournisseur, Modifier, Dp?) -> Unit =
        { title, statut, modifier, hauteur ->
            SectionStatut(
                parStatut,
                selectionner,
                ouvrir,
                selectionId.value,
                title,
                statut,
                modifier,
                hauteur,
            )
        }
    // The list receives filtreStatut and parStatut as well as liste, together with the same
    // selection callbacks as the sections.
    val listeCommandes: @Composable (Modifier, Dp?) -> Unit = { modifier, hauteur ->
        SectionListe(
            liste,
            selectionner,
            ouvrir,
            selectionId.value,
            filtreStatut,
            parStatut,
            modifier,
            hauteur,
        )
    }
    val enTete: @Composable () -> Unit = {
        screenHeaderContent(
            erreur,
            derniereActualisation,
            rechargement,
            choixNouvelle,
        )
    }

    if (wide) {
        Column(
            Modifier.fillMaxSize().padding(start = hPad, end = hPad, top = 24.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            enTete()
            // weight(1f) gives the row all the height left after the header and the 18dp spacing,
            // so both columns reach the bottom padding.
            Row(
                Modifier.fillMaxWidth().weight(1f),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The section weights add up to 3.4. After the search field and the spacing, "En
                // rédaction" gets 1.4/3.4, about 41% of the remaining height, and each waiting
                // section gets about 29%.
                Column(
                    Modifier.weight(1f).fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    recherche()
                    section(
                        "Attente d'approbation",
                        StatutCommandeFournisseur.ATTENTE_APPROBATION,
                        Modifier.fillMaxWidth().weight(1f),
                        null,
                    )
                    section(
                        "Attente de vérification",
                        StatutCommandeFournisseur.ATTENTE_VERIFICATION,
                        Modifier.fillMaxWidth().weight(1f),
                        null,
                    )
                    section(
                        "En rédaction",
                        StatutCommandeFournisseur.EN_REDACTION,
                        Modifier.fillMaxWidth().weight(1.4f),
                        null,
                    )
                }
                // The row weights are 1 (left column) and 1.15 (list). The list therefore takes
                // 1.15/2.15, about 53% of the width left after the 18dp gap.
                listeCommandes(
                    Modifier.weight(1.15f).fillMaxHeight(),
                    null,
                )
            }
        }
    } else {
        // A verticalScroll column measures its children with unbounded height, so weights cannot
        // share out the space here. That is why every part below gets an explicit height. The
        // padding comes after the scroll modifier, so it scrolls along with the content.
        Column(
            Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = hPad, end = hPad, top = 24.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            enTete()
            recherche()
            section(
                "Attente d'approbation",
                StatutCommandeFournisseur.ATTENTE_APPROBATION,
                Modifier.fillMaxWidth(),
                300.dp,
            )
            section(
                "Attente de vérification",
                StatutCommandeFournisseur.ATTENTE_VERIFICATION,
                Modifier.fillMaxWidth(),
                300.dp,
            )
            // Both waiting sections get 300dp. The drafting section gets 360dp, which keeps the
            // wide layout's larger share for it.
            section(
                "En rédaction",
                StatutCommandeFournisseur.EN_REDACTION,
                Modifier.fillMaxWidth(),
                360.dp,
            )
            // The list comes last and gets the tallest fixed height, 520dp.
            listeCommandes(Modifier.fillMaxWidth(), 520.dp)
        }
    }
}
