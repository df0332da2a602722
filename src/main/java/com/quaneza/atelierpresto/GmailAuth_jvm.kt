package com.quaneza.atelierpresto

import androidx.compose.runtime.Composable

/** Côté bureau : implémentation [GmailAuthBureau]. */
@Composable
actual fun rememberGmailAuth(): GmailAuth = GmailAuthBureau
