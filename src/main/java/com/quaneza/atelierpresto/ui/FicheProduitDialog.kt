/*
 * Shows a read-only product sheet. FicheProduitDialog loads the sheet of the chosen catalogue
 * article through CcpuApi.ficheProduit and lays out its information and purchase history; an
 * order opened from the history shows in CommandeFournisseurDialog, in consultation, with this
 * product's lines highlighted. Informations decodes the sheet's photo bytes, draws them in a
 * rounded, bordered frame or shows a placeholder, then lists fields in a FormSection. Each field
 * is a Champ row. The decoded bitmap is remembered per sheet, so it is decoded again only when a
 * different sheet is passed.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.FicheProduit
import org.jetbrains.compose.resources.decodeToImageBitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.ProduitFournisseur
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/** Fiche de l'article choisi dans le catalogue : informations, photo et historique des achats. */
@Composable
fun FicheProduitDialog(
    produit: ProduitFournisseur,
    commandes: List<CommandeFournisseur>,
    onCommandesChange: (List<CommandeFournisseur>) -> Unit,
    onDismiss: () -> Unit,
) {
    val fiche = remember { mutableStateOf<FicheProduit?>(null) }
    val erreur = remember { mutableStateOf<String?>(null) }
    // Incremented by the error view's retry, which reruns the load.
    val essai = remember { mutableStateOf(0) }
    val selection = remember { mutableStateOf<Int?>(null) }
    val ouvertureEnCours = remember { mutableStateOf(false) }
    val erreurOuverture = remember { mutableStateOf<String?>(null) }
    val ficheCommande = remember { mutableStateOf<CommandeFournisseur?>(null) }
    val commandesActuelles = rememberUpdatedState(commandes)
    val scope = rememberCoroutineScope()
    LaunchedEffect(produit.idProduit, essai.value) {
        erreur.value = null
        try {
            fiche.value = CcpuApi.ficheProduit(produit.idProduit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            erreur.value = e.message ?: e::class.simpleName ?: "Erreur inconnue"
        }
    }
    DialogShell(
        title = produit.designation.ifBlank { produit.ref },
        subtitle = listOf(produit.ref, produit.fournisseur, produit.classement).filter { it.isNotBlank() }.joinToString(" · "),
        icon = AppIcons.layers,
        onDismiss = onDismiss,
        maxWidth = 1100.dp,
        fillHeight = true,
        footer = { FicheProduitDialogFooter(fiche.value, onDismiss, erreurOuverture) },
    ) {
        contenuDialogue(fiche.value, erreur, essai, scope, onCommandesChange, commandesActuelles, selection,
            ouvertureEnCours, erreurOuverture, ficheCommande)
    }
    ficheCommande.value?.let { commande ->
        CommandeFournisseurDialog(
            commande = commande,
            toutesCommandes = commandes,
            onSave = { enregistrerCommande(onCommandesChange, commandesActuelles, ficheCommande, it) },
            onDismiss = { ficheCommande.value = null },
            consultation = true,
            enEvidence = { correspondAuProduit(fiche.value, produit, it) },
        )
    }
}

/**
 * Informations et historique, côte à côte au-delà de 760 dp, l'un sous l'autre sinon ; un double
 * clic sur une ligne de l'historique ouvre sa commande.
 */
@Composable
internal fun BoxWithConstraintsScope.contenuFicheProduit(
    f: FicheProduit,
    scope: CoroutineScope,
    onCommandesChange: (List<CommandeFournisseur>) -> Unit,
    commandesActuelles: State<List<CommandeFournisseur>>,
    selection: MutableState<Int?>,
    ouvertureEnCours: MutableState<Boolean>,
    erreurOuverture: MutableState<String?>,
    ficheCommande: MutableState<CommandeFournisseur?>,
) {
    if (maxWidth > 760.dp) {
        // Paysage : la colonne de gauche défile indépendamment, le tableau garde sa place.
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            Column(
                Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) { Informations(f) }
            Historique(f, Modifier.weight(1.1f).fillMaxHeight(), selection.value, { selection.value = it },
                OuvrirCommandePaysage(scope, ouvertureEnCours, erreurOuverture, onCommandesChange, commandesActuelles, ficheCommande))
        }
    } else {
        // Portrait : informations bornées en hauteur et défilantes, puis l'historique.
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Column(
                Modifier.fillMaxWidth().heightIn(max = 320.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) { Informations(f) }
            Historique(f, Modifier.fillMaxWidth().weight(1f), selection.value, { selection.value = it },
                OuvrirCommandePortrait(scope, ouvertureEnCours, erreurOuverture, onCommandesChange, commandesActuelles, ficheCommande))
        }
    }
}

// Product sheet information block: photo (or placeholder) followed by a form section.
@Composable
private fun Informations(f: FicheProduit) {
    // Undecodable photo bytes are treated as no photo.
    val photo = remember(f) { f.photo?.let { runCatching { it.decodeToImageBitmap() }.getOrNull() } }

    // The frame's height follows the decode result. It is 220 dp when a bitmap exists and 110 dp
    // otherwise, so a missing or corrupt photo gives the shorter placeholder box.
    Box(
        modifier = Modifier.fillMaxWidth().height(if (photo != null) 220.dp else 110.dp)
            .clip(RoundedCornerShape(16.dp))
            .border(1.dp, Line, RoundedCornerShape(16.dp))
            .background(if (photo != null) SurfaceCard else SurfaceLight),
        contentAlignment = Alignment.Center
    ) {
        if (photo != null) {
            // ContentScale.Fit keeps the whole photo visible inside the 8 dp inset, with no
            // cropping. The product label is also the image's accessibility description.
            Image(
                bitmap = photo,
                contentDescription = f.libelle,
                modifier = Modifier.fillMaxSize().padding(8.dp),
                contentScale = ContentScale.Fit
            )
        } else {
            Text("Aucune photo", color = TextMuted, fontSize = 13.sp)
        }
    }

    // Each Champ call of champsInformations adds one row to this section.
    FormSection("Produit", AppIcons.Layers, Primary, PrimarySoft, Modifier.fillMaxWidth()) {
        champsInformations(f)
    }
}

// One labelled row: fixed-width label and a selectable value.
@Composable
internal fun Champ(libelle: String, valeur: String) {
    // Top alignment keeps the label level with the first line when a long value wraps.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(
            libelle,
            Modifier.width(120.dp).padding(top = 1.dp),
            color = TextSecondary,
            fontSize = 12.sp
        )
        // weight(1f) gives the value all the width left after the 120 dp label. SelectionContainer
        // lets the user select and copy the text.
        SelectionContainer(Modifier.weight(1f)) {
            Text(valeur)
        }
    }
}
