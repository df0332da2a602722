/*
 * The icon names the screens use, each a Material rounded icon. Both spellings that callers write
 * (check and Check, file and File…) lead to the same icon. The lowercase entries are getters, so
 * an icon is built when a screen first draws it; the capitalised ones are fields filled from them.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.FormatListBulleted
import androidx.compose.material.icons.automirrored.rounded.Redo
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.CloseFullscreen
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.DocumentScanner
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Euro
import androidx.compose.material.icons.rounded.FormatClear
import androidx.compose.material.icons.rounded.FormatListNumbered
import androidx.compose.material.icons.rounded.Hardware
import androidx.compose.material.icons.rounded.Inventory
import androidx.compose.material.icons.rounded.Inventory2
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.Layers
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Mail
import androidx.compose.material.icons.rounded.OpenInFull
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Phone
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material.icons.rounded.Print
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.ShoppingCart
import androidx.compose.material.icons.rounded.Tag
import androidx.compose.material.icons.rounded.Upload
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.ui.graphics.vector.ImageVector

/** Icônes de l'atelier (Material, style arrondi). */
object AppIcons {
    /**
     * Backticks are needed because package is a Kotlin keyword; the field Package below reads this
     * getter.
     */
    val `package`: ImageVector get() = Icons.Rounded.Inventory2
    /**
     * A getter, not a stored value: each read goes back to Icons.Rounded, where the icons library
     * builds the vector on first use.
     */
    val agrandir: ImageVector get() = Icons.Rounded.OpenInFull
    val alert: ImageVector get() = Icons.Rounded.ErrorOutline
    /**
     * alert is the error circle and alertTriangle the warning sign; ErrorState draws alert.
     */
    val alertTriangle: ImageVector get() = Icons.Rounded.Warning
    /**
     * The AutoMirrored icons flip in right-to-left layouts. The arrow, bulleted-list, redo, send
     * and undo entries use them.
     */
    val annuler: ImageVector get() = Icons.AutoMirrored.Rounded.Undo
    val arrowLeft: ImageVector get() = Icons.AutoMirrored.Rounded.ArrowBack
    val box: ImageVector get() = Icons.Rounded.Inventory
    val calendar: ImageVector get() = Icons.Rounded.CalendarMonth
    val cart: ImageVector get() = Icons.Rounded.ShoppingCart
    /**
     * Drawn on the validate button of every PiedFormulaire footer and beside the selected option
     * of SelectFormField.
     */
    val check: ImageVector get() = Icons.Rounded.Check
    val chevronDown: ImageVector get() = Icons.Rounded.KeyboardArrowDown
    val chevronUp: ImageVector get() = Icons.Rounded.KeyboardArrowUp
    val close: ImageVector get() = Icons.Rounded.Close
    val copy: ImageVector get() = Icons.Rounded.ContentCopy
    /**
     * GestionUtilisateurs uses it on each account row's edit button.
     */
    val edit: ImageVector get() = Icons.Rounded.Edit
    val effacerFormat: ImageVector get() = Icons.Rounded.FormatClear
    val euro: ImageVector get() = Icons.Rounded.Euro
    val eye: ImageVector get() = Icons.Rounded.Visibility
    val file: ImageVector get() = Icons.Rounded.Description
    val hash: ImageVector get() = Icons.Rounded.Tag
    /**
     * typeIcon also uses it for TIGES_ECROUS fiches.
     */
    val layers: ImageVector get() = Icons.Rounded.Layers
    /**
     * The lowercase names mix English and French words; callers must use the exact spelling listed
     * here.
     */
    val lien: ImageVector get() = Icons.Rounded.Link
    val listeAPuces: ImageVector get() = Icons.AutoMirrored.Rounded.FormatListBulleted
    val listeNumerotee: ImageVector get() = Icons.Rounded.FormatListNumbered
    val mail: ImageVector get() = Icons.Rounded.Mail
    /**
     * nut maps to the Hardware icon, which typeIcon shows for ECROUS fiches.
     */
    val nut: ImageVector get() = Icons.Rounded.Hardware
    /**
     * person and user give the same Person icon.
     */
    val person: ImageVector get() = Icons.Rounded.Person
    val phone: ImageVector get() = Icons.Rounded.Phone
    val pin: ImageVector get() = Icons.Rounded.Place
    /**
     * Used on the new-account button of GestionUtilisateurs.
     */
    val plus: ImageVector get() = Icons.Rounded.Add
    val printer: ImageVector get() = Icons.Rounded.Print
    /**
     * reduire and agrandir form the collapse and expand pair.
     */
    val reduire: ImageVector get() = Icons.Rounded.CloseFullscreen
    /**
     * refresh and reset both give Refresh; the buttons of ErrorState and EmptyState use reset.
     */
    val refresh: ImageVector get() = Icons.Rounded.Refresh
    val reset: ImageVector get() = Icons.Rounded.Refresh
    val retablir: ImageVector get() = Icons.AutoMirrored.Rounded.Redo
    val save: ImageVector get() = Icons.Rounded.Save
    val scan: ImageVector get() = Icons.Rounded.DocumentScanner
    val search: ImageVector get() = Icons.Rounded.Search
    val send: ImageVector get() = Icons.AutoMirrored.Rounded.Send
    val settings: ImageVector get() = Icons.Rounded.Settings
    val sparkle: ImageVector get() = Icons.Rounded.AutoAwesome
    /**
     * Used on the delete button of each account row except one's own.
     */
    val trash: ImageVector get() = Icons.Rounded.Delete
    val upload: ImageVector get() = Icons.Rounded.Upload
    val user: ImageVector get() = Icons.Rounded.Person

    // Mêmes icônes sous la graphie capitalisée qu'emploient d'autres écrans
    // (des champs : leurs getters prendraient le nom JVM de ceux en minuscules).
    @JvmField val Agrandir: ImageVector = agrandir
    /**
     * Stored once, when the object is initialised, from the getter above; every later read returns
     * that same instance.
     */
    @JvmField val Alert: ImageVector = alert
    @JvmField val Cart: ImageVector = cart
    /**
     * Check and check hold the same icon, so either spelling draws the same picture.
     */
    @JvmField val Check: ImageVector = check
    @JvmField val Close: ImageVector = close
    @JvmField val Edit: ImageVector = edit
    @JvmField val Euro: ImageVector = euro
    /**
     * File is the Description document icon, shared with file.
     */
    @JvmField val File: ImageVector = file
    @JvmField val Layers: ImageVector = layers
    /**
     * ListeAPuces keeps the auto-mirrored bullet-list icon.
     */
    @JvmField val ListeAPuces: ImageVector = listeAPuces
    @JvmField val Mail: ImageVector = mail
    /**
     * Reads the backticked `package` getter, that is the Inventory2 icon.
     */
    @JvmField val Package: ImageVector = `package`
    @JvmField val Phone: ImageVector = phone
    @JvmField val Pin: ImageVector = pin
    @JvmField val Printer: ImageVector = printer
    /**
     * Reset repeats reset, that is the Refresh icon.
     */
    @JvmField val Reset: ImageVector = reset
    @JvmField val Send: ImageVector = send
    /**
     * User is the Person icon, the same one that person and user return.
     */
    @JvmField val User: ImageVector = user
}
