/*
 * The program's start: a geodisexpress link among the arguments is handed to the Expéditions tab,
 * then the window opens on the splash, the login screen or, with a user, the tabs.
 */
package com.quaneza.atelierpresto

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import kotlin.coroutines.cancellation.CancellationException
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.data.Session
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.MainTab
import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.model.TigeEcrouItem
import com.quaneza.atelierpresto.model.Utilisateur
import com.quaneza.atelierpresto.printing.LabelJob
import com.quaneza.atelierpresto.printing.ZebraPrinterConfig
import com.quaneza.atelierpresto.ui.AdminScreen
import com.quaneza.atelierpresto.ui.ApiLoadingWheel
import com.quaneza.atelierpresto.ui.AppIcons
import com.quaneza.atelierpresto.ui.AtelierPrestoTheme
import com.quaneza.atelierpresto.ui.CommandesFournisseurScreen
import com.quaneza.atelierpresto.ui.DemandesPrixScreen
import com.quaneza.atelierpresto.ui.ConnexionScreen
import com.quaneza.atelierpresto.ui.EchelleProportionnelle
import com.quaneza.atelierpresto.ui.EmptyState
import com.quaneza.atelierpresto.ui.FournisseursScreen
import com.quaneza.atelierpresto.ui.EtiquettesScreen
import com.quaneza.atelierpresto.ui.IndicateurGmail
import com.quaneza.atelierpresto.ui.ParametresScreen
import com.quaneza.atelierpresto.ui.ProduitsScreen
import com.quaneza.atelierpresto.ui.SplashScreen
import com.quaneza.atelierpresto.ui.canvas
import com.quaneza.atelierpresto.ui.ink
import com.quaneza.atelierpresto.ui.inkSoft
import com.quaneza.expexpress.ui.ExpeditionsScreen

/**
 * The arguments are checked before the window exists, so a link passed at launch is already
 * registered when Atelier's effect first reads LiensExpeditions.enAttente.
 */
fun main(args: Array<String>) {
    if (args.any(LiensExpeditions::estLien)) LiensExpeditions.demander()
    // application returns when its last window closes, and closing this window calls
    // exitApplication.
    application {
        Window(
            onCloseRequest = ::exitApplication,
            title = "Vulcain Atelier",
            state = rememberWindowState(width = 1400.dp, height = 840.dp),
        ) {
            // EchelleProportionnelle wraps App inside the theme, so every screen, splash and login
            // included, gets both.
            AtelierPrestoTheme { EchelleProportionnelle { App() } }
        }
    }
}

@Composable
fun App() {
    // Remembered in App, so the splash shows once per run: onTermine sets it to false and nothing
    // sets it back.
    var splash by remember { mutableStateOf(true) }
    if (splash) {
        SplashScreen(onTermine = { splash = false })
        // The early return keeps KeepSessionAlive and the session read out of composition until
        // the splash is done.
        return
    }
    val utilisateur = Session.utilisateur
    // Called before the branch, with a null user too, so it stays in composition whether the login
    // screen or the tabs show.
    KeepSessionAlive(utilisateur)
    if (utilisateur == null) ConnexionScreen() else Atelier(utilisateur)
}

/** Libellé et icône de chaque onglet de la barre. */
private fun MainTab.libelle(): Pair<String, ImageVector> = when (this) {
    // The when has no else branch, so Kotlin requires a branch for every MainTab entry: a new tab
    // needs its label and icon here before the code builds.
    MainTab.TIGES_ECROUS -> "Tiges / Écrous" to AppIcons.nut
    MainTab.TOLES -> "Tôles" to AppIcons.layers
    MainTab.ETIQUETTES -> "Étiquettes" to AppIcons.printer
    MainTab.LISTING_TOLES -> "Listing tôles" to AppIcons.file
    MainTab.COMMANDES_FOURNISSEUR -> "Commandes" to AppIcons.cart
    MainTab.DEMANDES_PRIX -> "Demandes de prix" to AppIcons.euro
    MainTab.FOURNISSEURS -> "Fournisseurs" to AppIcons.user
    MainTab.PRODUITS -> "Produits" to AppIcons.box
    MainTab.EXPEDITIONS -> "Expéditions" to AppIcons.send
    MainTab.PARAMETRES -> "Paramètres" to AppIcons.settings
    MainTab.ADMIN -> "Admin" to AppIcons.person
}

/** Les onglets et l'état que leurs écrans partagent. */
@Composable
private fun Atelier(utilisateur: Utilisateur) {
    // Admin appears only for estAdmin users; the list keeps MainTab's declaration order.
    val onglets = MainTab.entries.filter { it != MainTab.ADMIN || utilisateur.estAdmin }
    var onglet by remember { mutableStateOf(MainTab.TIGES_ECROUS) }
    var deconnexion by remember { mutableStateOf(false) }
    // Les commandes fournisseur que partagent Commandes, Fournisseurs et Produits, et l'imprimante
    // d'étiquettes que partagent Étiquettes et Tiges / Écrous.
    var commandes by remember { mutableStateOf(emptyList<CommandeFournisseur>()) }
    // Held here because only the chosen tab's screen stays in composition, so a screen's own
    // remembered state is lost on switching away; this state is kept, Étiquettes edits it, and
    // Tiges / Écrous prints with it.
    var imprimante by remember { mutableStateOf(ZebraPrinterConfig()) }
    // Les fiches tiges / écrous du site choisi (rechargées à l'ouverture de l'onglet Étiquettes) et sa file
    // d'impression.
    var siteEtiquettes by remember { mutableStateOf(SiteImputation.entries.first()) }
    var fichesEtiquettes by remember { mutableStateOf(emptyList<TigeEcrouItem>()) }
    var chargementEtiquettes by remember { mutableStateOf(false) }
    var fileEtiquettes by remember { mutableStateOf(emptyList<LabelJob>()) }
    var erreurEtiquettes by remember { mutableStateOf<String?>(null) }
    // Bumped only by the error dialog's Réessayer, to rerun the load below for the same tab and
    // site.
    var essaiEtiquettes by remember { mutableStateOf(0) }
    // Every key change cancels the running coroutine and starts a new one, and the load runs only
    // while Étiquettes is the chosen tab, so leaving the tab or changing site mid-load abandons
    // the earlier request.
    LaunchedEffect(onglet, siteEtiquettes, essaiEtiquettes) {
        if (onglet != MainTab.ETIQUETTES) return@LaunchedEffect
        // The previous fiches stay in place while the new load runs.
        chargementEtiquettes = true
        // runCatching also catches the CancellationException of a cancelled load, hence the check
        // below.
        runCatching { CcpuApi.listTigesEcrous(siteEtiquettes) }
            .onSuccess { fichesEtiquettes = it }
            .onFailure {
                // Rethrown so that cancellation ends the coroutine instead of emptying the list
                // and opening the error dialog.
                if (it is CancellationException) throw it
                // A failed load empties the list and sets the message that opens the dialog
                // further down; a failure without a message gets a fixed French text.
                fichesEtiquettes = emptyList()
                erreurEtiquettes = it.message ?: "Impossible de charger les fiches du site."
            }
        // Reached after a success or an ordinary failure, but not after a cancellation.
        chargementEtiquettes = false
    }
    // Un lien geodisexpress ouvre l'onglet Expéditions, qui le marque traité.
    LaunchedEffect(LiensExpeditions.enAttente) {
        // Runs again only when enAttente changes; a false value leaves the current tab alone.
        if (LiensExpeditions.enAttente) onglet = MainTab.EXPEDITIONS
    }
    // A fixed 212 dp sidebar on the left, with the content taking the remaining width.
    Row(Modifier.fillMaxSize().background(canvas)) {
        Column(
            Modifier.width(212.dp).fillMaxHeight().background(ink).padding(12.dp),
        ) {
            Text("Vulcain Atelier", color = Color.White, fontWeight = FontWeight.ExtraBold, fontSize = 17.sp,
                modifier = Modifier.padding(start = 8.dp, top = 6.dp, bottom = 16.dp))
            // weight(1f) gives the tab list whatever height is left and makes it scroll, so the
            // Gmail indicator and the user row stay pinned at the bottom.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                onglets.forEach { tab ->
                    val (libelle, icone) = tab.libelle()
                    // choisi gives the current tab its highlighted background, full opacity and
                    // semi-bold label.
                    val choisi = tab == onglet
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                            .background(if (choisi) inkSoft else Color.Transparent)
                            .clickable { onglet = tab }
                            .padding(horizontal = 10.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // No content description, because the label next to the icon already names
                        // the tab.
                        Icon(icone, null, Modifier.size(18.dp), tint = Color.White.copy(alpha = if (choisi) 1f else 0.6f))
                        Spacer(Modifier.width(10.dp))
                        Text(libelle, color = Color.White.copy(alpha = if (choisi) 1f else 0.75f), fontSize = 13.sp,
                            fontWeight = if (choisi) FontWeight.SemiBold else FontWeight.Normal)
                    }
                }
            }
            IndicateurGmail(compact = false)
            Spacer(Modifier.height(8.dp))
            // Clicking the user's row only opens the confirmation; logging out happens in the
            // dialog below.
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable { deconnexion = true }
                    .padding(horizontal = 4.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(utilisateur.nomComplet, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Text("Se déconnecter", color = Color.White.copy(alpha = 0.6f), fontSize = 11.sp)
                }
                Icon(AppIcons.close, "Se déconnecter", Modifier.size(16.dp), tint = Color.White.copy(alpha = 0.6f))
            }
        }
        Box(Modifier.weight(1f).fillMaxHeight()) {
            // Only the branch for the chosen tab is composed, so switching tabs drops that
            // screen's remembered state, such as the site it had picked, and its next visit starts
            // from its defaults.
            when (onglet) {
                MainTab.EXPEDITIONS -> ExpeditionsScreen(utilisateur)
                MainTab.PARAMETRES -> ParametresScreen()
                MainTab.ADMIN -> AdminScreen(utilisateur)
                // The four order screens receive the same list and a setter, so a change made in
                // one is what the others show next.
                MainTab.COMMANDES_FOURNISSEUR -> CommandesFournisseurScreen(commandes) { commandes = it }
                MainTab.FOURNISSEURS -> FournisseursScreen(commandes) { commandes = it }
                MainTab.PRODUITS -> ProduitsScreen(commandes) { commandes = it }
                MainTab.TOLES -> TolesScreen()
                MainTab.TIGES_ECROUS -> TigesEcrousScreen(imprimante)
                MainTab.LISTING_TOLES -> ListingTolesScreen()
                // Étiquettes gets the data loaded above plus setters for site, queue and printer,
                // and a site change made there restarts the load effect.
                MainTab.ETIQUETTES -> EtiquettesScreen(fichesEtiquettes, chargementEtiquettes, siteEtiquettes, { siteEtiquettes = it }, fileEtiquettes, { fileEtiquettes = it }, imprimante) { imprimante = it }
                MainTab.DEMANDES_PRIX -> DemandesPrixScreen(commandes) { commandes = it }
                else -> EmptyState(onglet.libelle().first, "Cet écran n'est pas encore disponible.")
            }
            // Placed after the when inside the Box, so it is drawn over whichever screen is
            // showing and fills the content area.
            ApiLoadingWheel(Modifier.fillMaxSize())
        }
    }
    // Réessayer clears the message and bumps essaiEtiquettes, so the effect reloads the same site;
    // Fermer only clears the message and leaves the empty list.
    erreurEtiquettes?.let { message ->
        AlertDialog(
            onDismissRequest = { erreurEtiquettes = null },
            title = { Text("Chargement des fiches impossible") },
            text = { Text(message) },
            confirmButton = {
                TextButton(onClick = { erreurEtiquettes = null; essaiEtiquettes++ }) { Text("Réessayer") }
            },
            dismissButton = { TextButton(onClick = { erreurEtiquettes = null }) { Text("Fermer") } },
        )
    }
    // Confirming closes the dialog and then calls Session.deconnecter; the title, text and button
    // contents come from the ComposableSingletons lambdas as named.
    if (deconnexion) {
        AlertDialog(
            onDismissRequest = { deconnexion = false },
            title = ComposableSingletons.logoutConfirmLambda,
            text = ComposableSingletons.placeholderLambda,
            confirmButton = {
                TextButton(onClick = { deconnexion = false; Session.deconnecter() }, content = ComposableSingletons.logoutButtonLambda)
            },
            dismissButton = { TextButton(onClick = { deconnexion = false }, content = ComposableSingletons.cancelButtonLambda) },
        )
    }
}
