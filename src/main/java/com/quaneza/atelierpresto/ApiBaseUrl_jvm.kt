/*
 * JVM actual for the shared API base URL lookup.
 */
package com.quaneza.atelierpresto

/**
 * Returns the remote URL unchanged.
 */
internal fun apiBaseUrl(remoteUrl: String): String = remoteUrl
