/*
 * Starts the stand-ins of the outside services that this program talks to, for a run on this
 * machine (`mvn -B -q compile exec:java@stubs`, see the README): the company API (CcpuApiStandIn),
 * Google's sign-in and Gmail's sending (GmailStandIns.kt) and the Zebra label printer (ZebraStandIn).
 * Each one prints where it listens.
 */
package com.quaneza.stubs

/** Port : premier argument, sinon le réglage (propriété système ou variable d'environnement), sinon [defaut]. */
private fun port(args: Array<String>, propriete: String, variable: String, defaut: Int): Int =
    (args.getOrNull(0) ?: System.getProperty(propriete) ?: System.getenv(variable))?.toIntOrNull() ?: defaut

/** Les remplaçants de Google prennent par défaut les ports qui suivent celui de l'API (0 : un port libre). */
private fun suivant(portApi: Int, n: Int) = if (portApi == 0) 0 else portApi + n

fun main(args: Array<String>) {
    val portApi = port(args, "stubs.api.port", "STUBS_API_PORT", 18080)
    val api = CcpuApiStandIn.start(portApi)
    println("API de l'entreprise (remplaçant) : ${api.url} — programme : -Dccpu.api.url=${api.url}")
    val google = GoogleConnexionStandIn.start(port(emptyArray(), "stubs.google.port", "STUBS_GOOGLE_PORT", suivant(portApi, 1)))
    println("Connexion Google (remplaçant) : -Dgmail.auth.url=${google.url}/auth -Dgmail.token.url=${google.url}/token")
    val gmail = GmailEnvoiStandIn.start(port(emptyArray(), "stubs.gmail.port", "STUBS_GMAIL_PORT", suivant(portApi, 2)), google::accepte)
    println("Envoi Gmail (remplaçant, boîte ${gmail.boite.absolutePath}) : -Dgmail.send.url=${gmail.url}/send")
    ZebraStandIn.start(port(emptyArray(), "stubs.zebra.port", "STUBS_ZEBRA_PORT", 19100))
}
