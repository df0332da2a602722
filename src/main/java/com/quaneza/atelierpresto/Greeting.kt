/*
 * Builds a greeting string that names the current platform through sayHello.
 */
package com.quaneza.atelierpresto

class Greeting {
    private val platform = getPlatform()

    fun greet(): String {
        return sayHello(platform.name)
    }
}
