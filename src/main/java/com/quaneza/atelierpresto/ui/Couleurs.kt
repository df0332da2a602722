/*
 * The lowercase colour names that many screens use. Each is a getter that reads the capitalised
 * getter of Theme.kt, so it follows the day/night mode at every read. They stand in their own file
 * because a getter such as `ink` and `Ink` would have the same JVM name in one file class.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

val ink : Color get() = Ink
val inkSoft : Color get() = InkSoft
val primary : Color get() = Primary
val primarySoft : Color get() = PrimarySoft
val accent : Color get() = Accent
val accentSoft : Color get() = AccentSoft
val mint : Color get() = Mint
val mintSoft : Color get() = MintSoft
val danger : Color get() = Danger
val dangerSoft : Color get() = DangerSoft
val violet : Color get() = Violet
val violetSoft : Color get() = VioletSoft
val teal : Color get() = Teal
val tealSoft : Color get() = TealSoft
val amber : Color get() = Amber
val amberSoft : Color get() = AmberSoft
val canvas : Color get() = Canvas
val line : Color get() = Line
val rowHover : Color get() = RowHover
val surfaceCard : Color get() = SurfaceCard
val surfaceSoft : Color get() = SurfaceSoft
val surfaceLight : Color get() = SurfaceLight
val tableRowAlternate : Color get() = TableRowAlternate
val textDark : Color get() = TextDark
val textPrimary : Color get() = TextPrimary
val textSecondary : Color get() = TextSecondary
val textMuted : Color get() = TextMuted
val statusConformeText : Color get() = StatusConformeText
val statusAttenteText : Color get() = StatusAttenteText
val statusAttenteBorder : Color get() = StatusAttenteBorder
val brandGradient : Brush get() = BrandGradient
val accentGradient : Brush get() = AccentGradient
