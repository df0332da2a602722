/*
 * Each picker returns a lambda that opens a modal AWT load dialog with no parent frame, which
 * blocks the calling thread until the user closes it. Each chosen file is then read fully into
 * memory, and its bytes and name go to the most recent callback.
 */
package com.quaneza.atelierpresto

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FilenameFilter

/** JVM/desktop : boîte de dialogue système (AWT FileDialog) filtrée sur les PDF.
 *  S'ouvre au clic, puis relaie (octets, nom du fichier). */
@Composable
fun rememberPdfPicker(onPicked: (ByteArray, String) -> Unit): () -> Unit {
    // rememberUpdatedState lets the lambda, which is built only once, still call the newest
    // onPicked passed on recomposition.
    val callback = rememberUpdatedState(onPicked)
    return remember<() -> Unit> {
        {
            val dialog = FileDialog(null as Frame?, "Importer un certificat PDF", FileDialog.LOAD).apply {
                filenameFilter = FilenameFilter { _, name -> name.endsWith(".pdf", ignoreCase = true) }
                file = "*.pdf"
                isVisible = true // bloquant : renvoie quand l'utilisateur a choisi ou annulé
            }
            // file is null when the user cancels, so nothing is read and the callback is not
            // called.
            dialog.file?.let { name ->
                val picked = File(dialog.directory, name)
                callback.value(picked.readBytes(), picked.name)
            }
        }
    }
}

/** JVM/desktop : sélecteur de pièces, sans filtre, en multi-sélection :
 *  chaque fichier revient via [onPicked]. */
@Composable
fun rememberFilePicker(onPicked: (ByteArray, String) -> Unit): () -> Unit {
    val callback = rememberUpdatedState(onPicked)
    return remember<() -> Unit> {
        {
            val dialog = FileDialog(null as Frame?, "Ajouter des documents", FileDialog.LOAD).apply {
                isMultipleMode = true
                isVisible = true
            }
            // A null files array counts as no selection; otherwise the callback runs once for each
            // selected file.
            for (file in dialog.files ?: emptyArray()) {
                callback.value(file.readBytes(), file.name)
            }
        }
    }
}
