/*
 * Both openers write the given bytes into a fixed folder under the JVM temp directory, with the
 * name passed through safePdfFileName. They then hand the file to the system's default application
 * on a background thread. Each lambda is remembered once, so callers get a stable function; the
 * file opener ignores its third argument.
 */
package com.quaneza.atelierpresto

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.awt.Desktop
import java.io.File

/** JVM/desktop : écrit le PDF dans un dossier temporaire puis l'ouvre avec l'appli
 *  par défaut du système (lecteur PDF). */
@Composable
fun rememberPdfOpener(): (ByteArray, String) -> Unit = remember<(ByteArray, String) -> Unit> {
    { bytes, fileName ->
        val dir = File(System.getProperty("java.io.tmpdir"), "atelier-presto-certifs")
        dir.mkdirs()
        // A later call with the same resulting name replaces the earlier temp file, because
        // writeBytes overwrites it.
        val file = File(dir, safePdfFileName(fileName))
        file.writeBytes(bytes)
        // ouverture non bloquante
        Thread { Desktop.getDesktop().open(file) }.start()
    }
}

/** Même technique pour une pièce (pdf) ou une image — l'OS choisit l'appli adéquate. */
@Composable
fun rememberFileOpener(): (ByteArray, String, String) -> Unit = remember<(ByteArray, String, String) -> Unit> {
    { bytes, fileName, _ ->
        val dir = File(System.getProperty("java.io.tmpdir"), "atelier-presto-pieces")
        dir.mkdirs()
        val file = File(dir, safePdfFileName(fileName))
        file.writeBytes(bytes)
        Thread { Desktop.getDesktop().open(file) }.start()
    }
}
