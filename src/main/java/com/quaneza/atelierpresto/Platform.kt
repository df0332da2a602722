/*
 * Common contract that exposes a platform name to shared code.
 */
package com.quaneza.atelierpresto

interface Platform {
    val name: String
}
