/*
 * Sends a raw string to a network printer over TCP on the IO dispatcher. The connection attempt
 * fails after five seconds. Also reads the printer's launch settings.
 */
package com.quaneza.atelierpresto

import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Envoi direct TCP (desktop) — JVM java.net.Socket. */
suspend fun sendRawToPrinter(host: String, port: Int, data: String): Unit = withContext(Dispatchers.IO) {
    Socket().use { sock ->
        sock.connect(InetSocketAddress(host, port), 5_000)
        // The text is encoded as UTF-8 and flushed before the socket closes.
        sock.getOutputStream().apply { write(data.encodeToByteArray()); flush() }
    }
}

/**
 * A launch setting of the label printer: system property [property], else environment variable
 * [variable] (`zebra.host` / `ZEBRA_HOST`, `zebra.port` / `ZEBRA_PORT`); null when unset.
 */
fun zebraSetting(property: String, variable: String): String? =
    (System.getProperty(property) ?: System.getenv(variable))?.trim()?.takeIf { it.isNotEmpty() }
