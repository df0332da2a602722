/*
 * Provides an empty RowScope lambda, a shared no-op row content for the dialog shell.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Suppress("ktlint")
internal object ComposableSingletonsDialogShell {
    val `lambda-1`: @Composable RowScope.() -> Unit = {}
}
