/*
 * JVM actual for the shared API base URL lookup.
 */
package com.quaneza.atelierpresto

/**
 * Returns the setting when one is set — system property `ccpu.api.url`, else environment variable
 * `CCPU_API_URL`, without a trailing slash — so that every call, the order host included, goes
 * to that server (the stand-in of stubs/, for instance). Else the remote URL unchanged.
 */
internal fun apiBaseUrl(remoteUrl: String): String =
    (System.getProperty("ccpu.api.url") ?: System.getenv("CCPU_API_URL"))
        ?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() } ?: remoteUrl
