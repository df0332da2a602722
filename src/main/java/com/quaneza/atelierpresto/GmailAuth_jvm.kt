package com.quaneza.atelierpresto

import androidx.compose.runtime.Composable

/** Côté bureau : implémentation [GmailAuthBureau]. */
@Composable
fun rememberGmailAuth(): GmailAuth = GmailAuthBureau
