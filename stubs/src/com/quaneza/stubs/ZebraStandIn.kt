/*
 * Stand-in of the Zebra label printer, the device that sendRawToPrinter writes to: there is no
 * printer here. Like the printer's raw port, it listens on TCP (127.0.0.1 only) and takes each
 * connection as one print job; it prints nothing but stores the bytes it received (ZPL) in a file
 * of its folder, job-0001.zpl, job-0002.zpl, … Port: setting stubs.zebra.port / STUBS_ZEBRA_PORT
 * (default 19100); folder: setting stubs.zebra.dir / STUBS_ZEBRA_DIR (default target/zebra-jobs).
 */
package com.quaneza.stubs

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

class ZebraStandIn private constructor(private val server: ServerSocket, val dossier: File) {
    val port: Int get() = server.localPort

    /** The jobs received so far, oldest first. */
    fun travaux(): List<File> = dossier.listFiles { f -> f.name.endsWith(".zpl") }.orEmpty().sortedBy { it.name }

    fun stop() = server.close()

    companion object {
        fun start(
            port: Int,
            dossier: File = File(System.getProperty("stubs.zebra.dir") ?: System.getenv("STUBS_ZEBRA_DIR") ?: "target/zebra-jobs"),
        ): ZebraStandIn {
            dossier.mkdirs()
            val standIn = ZebraStandIn(ServerSocket(port, 50, InetAddress.getLoopbackAddress()), dossier)
            thread(name = "zebra-stand-in", isDaemon = true) {
                while (!standIn.server.isClosed) {
                    val client = runCatching { standIn.server.accept() }.getOrNull() ?: continue
                    val octets = client.use { it.getInputStream().readBytes() }
                    synchronized(standIn) {
                        val fichier = File(dossier, "job-%04d.zpl".format(standIn.travaux().size + 1))
                        fichier.writeBytes(octets)
                        println("Imprimante Zebra (remplaçant) : ${octets.size} octets reçus → $fichier")
                    }
                }
            }
            println("Imprimante Zebra (remplaçant) : 127.0.0.1:${standIn.port}, travaux dans $dossier — programme : -Dzebra.host=127.0.0.1 -Dzebra.port=${standIn.port}")
            return standIn
        }
    }
}
