/*
 * JVM platform whose name appends the running Java version property.
 */
package com.quaneza.atelierpresto

class JVMPlatform: Platform {
    override val name: String = "Java ${System.getProperty("java.version")}"
}
