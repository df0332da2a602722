/*
 * Stores string settings in a Java user Preferences node and swallows every failure.
 */
package com.quaneza.atelierpresto

import java.util.prefs.Preferences

private val prefs by lazy { Preferences.userRoot().node("com/quaneza/atelierpresto") }

/**
 * Any read error yields null, the same as a missing key.
 */
fun loadSetting(key: String): String? = try { prefs.get(key, null) } catch (_: Throwable) { null }

fun saveSetting(key: String, value: String) {
    try { prefs.put(key, value); prefs.flush() } catch (_: Throwable) {}
}
