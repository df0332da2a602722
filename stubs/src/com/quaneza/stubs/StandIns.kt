/*
 * Starts the stand-ins of the outside services that this program talks to, for a run on this
 * machine (`mvn -B -q compile exec:java@stubs`, see the README): the company API (CcpuApiStandIn)
 * and the Zebra label printer (ZebraStandIn). Each one prints where it listens.
 */
package com.quaneza.stubs

/** Port : premier argument, sinon le réglage (propriété système ou variable d'environnement), sinon [defaut]. */
private fun port(args: Array<String>, propriete: String, variable: String, defaut: Int): Int =
    (args.getOrNull(0) ?: System.getProperty(propriete) ?: System.getenv(variable))?.toIntOrNull() ?: defaut

fun main(args: Array<String>) {
    val api = CcpuApiStandIn.start(port(args, "stubs.api.port", "STUBS_API_PORT", 18080))
    println("API de l'entreprise (remplaçant) : ${api.url} — programme : -Dccpu.api.url=${api.url}")
    ZebraStandIn.start(port(emptyArray(), "stubs.zebra.port", "STUBS_ZEBRA_PORT", 19100))
}
