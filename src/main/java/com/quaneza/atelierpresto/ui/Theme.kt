/*
 * Defines the app's palette, a Material 3 color scheme, typography and shapes, and wraps them in
 * AtelierPrestoTheme. Each color is a property getter that calls themeColor. themeColor reads
 * ApparenceAtelier.sombre() on every access and picks the second ARGB value when it returns true,
 * otherwise the first. Aliases and scheme fields read those getters in turn, so every value
 * resolves against the mode in effect when it is read, not when the file loads. The two gradients
 * are plain vals and never change with the mode.
 */
package com.quaneza.atelierpresto.ui

import com.quaneza.atelierpresto.loadSetting
import com.quaneza.atelierpresto.saveSetting
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ---------------------------------------------------------------------------
// ATELIER PRESTO — Design System
// Les couleurs sont définies en get() : elles suivent le mode jour/nuit
// choisi via ApparenceAtelier.sombre().
// ---------------------------------------------------------------------------

/** Dégradé signature. */
val BrandGradient = Brush.linearGradient(
    listOf(Color(0xFF3B82FF), Color(0xFF6D5BFF))
)

/** Dégradé d'accent. */
val AccentGradient = Brush.linearGradient(
    listOf(Color(0xFFFF9A5A), Color(0xFFFF5E7E))
)

/** Mode jour/nuit de l'atelier, gardé dans les réglages de cet appareil. Les couleurs le relisent
 *  à chaque accès ; l'état étant observable, les écrans qui les lisent se redessinent au changement. */
object ApparenceAtelier {
    private const val CLE = "apparence_sombre"
    private var modeSombre by mutableStateOf(loadSetting(CLE) == "true")

    fun sombre(): Boolean = modeSombre

    fun choisir(sombre: Boolean) {
        modeSombre = sombre
        saveSetting(CLE, sombre.toString())
    }
}

/** Résout une couleur selon le mode actif (ApparenceAtelier.sombre). */
private fun themeColor(clair: Long, sombre: Long) = Color(
    if (ApparenceAtelier.sombre()) sombre else clair
)

// === Couleurs vivantes (get) : suivent le mode jour/nuit.
val Ink : Color get() = themeColor(0xFF0B1B3F, 0xFF0B1B3F)
/**
 * InkSoft, like Ink and Amber, passes the same value for both modes, so it reads identically by
 * day and by night.
 */
val InkSoft : Color get() = themeColor(0xFF162A57, 0xFF162A57)
/**
 * Example: with sombre() true, Primary reads 0xFF5B8CFF; with false, 0xFF2F6BFF. Every alias of
 * Primary below inherits that switch because each one forwards to this getter.
 */
val Primary : Color get() = themeColor(0xFF2F6BFF, 0xFF5B8CFF)
val PrimaryDeep : Color get() = themeColor(0xFF1D4FD8, 0xFF8AAEFF)
val PrimarySoft : Color get() = themeColor(0xFFE8EFFF, 0xFF1C2A4D)
val Accent : Color get() = themeColor(0xFFFF7A45, 0xFFFF8A5B)
val AccentSoft : Color get() = themeColor(0xFFFFEFE8, 0xFF3A2418)
val Mint : Color get() = themeColor(0xFF12B886, 0xFF34D39F)
val MintSoft : Color get() = themeColor(0xFFE3F8F1, 0xFF12352B)
val Danger : Color get() = themeColor(0xFFF03E5E, 0xFFFF6B85)
val DangerSoft : Color get() = themeColor(0xFFFDECEF, 0xFF3D1A22)
val Violet : Color get() = themeColor(0xFF7C5CFF, 0xFF9D85FF)
val VioletSoft : Color get() = themeColor(0xFFF0ECFF, 0xFF2A2150)
val Teal : Color get() = themeColor(0xFF0EA5A4, 0xFF2CC9C7)
val TealSoft : Color get() = themeColor(0xFFE2F6F6, 0xFF0F3333)
val Amber : Color get() = themeColor(0xFFF5A524, 0xFFF5A524)
val AmberSoft : Color get() = themeColor(0xFFFFF5E0, 0xFF3A2C12)
/**
 * Canvas feeds AppBackground and the scheme's background role, so editing this pair moves both.
 */
val Canvas : Color get() = themeColor(0xFFF4F6FB, 0xFF0F1117)
val Line : Color get() = themeColor(0xFFE6EAF2, 0xFF2A303B)
val RowHover : Color get() = themeColor(0xFFF7F9FD, 0xFF1E222A)

// === Alias ===
val HeaderBlue : Color get() = Primary
/**
 * Aliases are getters that delegate to the base getters, so they re-resolve on every read; turning
 * one into a plain val would freeze it to whichever mode was active at first access.
 */
val HeaderBlueDark : Color get() = PrimaryDeep
/**
 * CyanAccent has its own pair instead of forwarding to a base color, so base palette edits leave
 * it unchanged.
 */
val CyanAccent : Color get() = themeColor(0xFF22B8F0, 0xFF38C4F5)
val CyanTabActive : Color get() = themeColor(0xFF0096C7, 0xFF22A6D6)

val BrandPrimary : Color get() = Primary
val BrandPrimaryDark : Color get() = PrimaryDeep
val BrandPrimaryLight : Color get() = PrimarySoft
val BrandAccent : Color get() = Accent
val BrandAccentLight : Color get() = AccentSoft

/**
 * BtnRed and BtnReset both forward to Danger, so the two button colors cannot differ unless one is
 * redefined.
 */
val BtnBlue : Color get() = Primary
val BtnGreen : Color get() = Mint
val BtnRed : Color get() = Danger
val BtnOrange : Color get() = Accent
val BtnReset : Color get() = Danger

val AppBackground : Color get() = Canvas
/**
 * CardWhite and SurfaceCard hold identical pairs but are declared separately, so editing one does
 * not move the other.
 */
val CardWhite : Color get() = themeColor(0xFFFFFFFF, 0xFF181B22)
val SurfaceCard : Color get() = themeColor(0xFFFFFFFF, 0xFF181B22)
val SurfaceSoft : Color get() = themeColor(0xFFF1F4FA, 0xFF262B34)
val SurfaceLight : Color get() = themeColor(0xFFF8FAFD, 0xFF1E222A)

/**
 * TableHeaderBg repeats SurfaceLight's pair independently rather than aliasing it.
 */
val TableHeaderBg : Color get() = themeColor(0xFFF8FAFD, 0xFF1E222A)
val TableRowAlternate : Color get() = themeColor(0xFFFAFBFE, 0xFF1B1F27)
/**
 * Selected rows share PrimarySoft with primaryContainer and CatTigeBg, so all three change
 * together.
 */
val TableRowSelected : Color get() = PrimarySoft
val TableBorder : Color get() = Line
val SurfaceBorder : Color get() = Line

/**
 * TextPrimary forwards here, and the scheme uses this getter for onBackground and onSurface, so
 * one pair controls all of them.
 */
val TextDark : Color get() = themeColor(0xFF0F172A, 0xFFECEEF2)
val TextPrimary : Color get() = TextDark
val TextSecondary : Color get() = themeColor(0xFF5B6478, 0xFFAEB6C3)
val TextMuted : Color get() = themeColor(0xFF8D95A8, 0xFF8A93A3)

/**
 * Each status group takes a soft base color for its background and declares its own text and
 * border pairs.
 */
val StatusConformeBg : Color get() = MintSoft
val StatusConformeText : Color get() = themeColor(0xFF0B8A63, 0xFF47CD89)
val StatusConformeBorder : Color get() = themeColor(0xFFB4EBD8, 0xFF1F6B45)

val StatusAttenteBg : Color get() = AmberSoft
val StatusAttenteText : Color get() = themeColor(0xFFB4700A, 0xFFFDB022)
val StatusAttenteBorder : Color get() = themeColor(0xFFFBDDA0, 0xFF7A5214)

val StatusNonConformeBg : Color get() = DangerSoft
val StatusNonConformeText : Color get() = themeColor(0xFFC81E3F, 0xFFF97066)
val StatusNonConformeBorder : Color get() = themeColor(0xFFF9C3CD, 0xFF7A2E2A)

val BadgeMulti6 : Color get() = Primary
/**
 * BadgeAllier carries the same values as CyanAccent but does not forward to it, so it will not
 * follow edits to CyanAccent.
 */
val BadgeAllier : Color get() = themeColor(0xFF22B8F0, 0xFF38C4F5)
val BadgeInox : Color get() = Violet
val BadgePremoule : Color get() = Teal

val CatTigeColor : Color get() = Primary
val CatTigeBg : Color get() = PrimarySoft
val CatEcrouColor : Color get() = Amber
val CatEcrouBg : Color get() = AmberSoft
val CatToleColor : Color get() = Teal
val CatToleBg : Color get() = TealSoft

/**
 * EpaisseurBadgeActive forwards to Ink, which keeps the same value in both modes.
 */
val EpaisseurBadgeBg : Color get() = CyanAccent
val EpaisseurBadgeActive : Color get() = Ink

// === MATERIAL 3 — mode jour/nuit via ApparenceAtelier dans AtelierPrestoTheme
val LightColors : ColorScheme
    get() = lightColorScheme(
        primary = Primary, onPrimary = Color.White,
        primaryContainer = PrimarySoft, onPrimaryContainer = PrimaryDeep,
        secondary = Accent, onSecondary = Color.White,
        secondaryContainer = AccentSoft,
        tertiary = Mint,
        background = Canvas, onBackground = TextDark,
        surface = SurfaceCard, onSurface = TextDark,
        surfaceVariant = SurfaceSoft, onSurfaceVariant = TextSecondary,
        surfaceContainer = SurfaceCard, surfaceContainerHigh = SurfaceCard,
        surfaceContainerHighest = SurfaceSoft, surfaceContainerLow = SurfaceCard,
        outline = themeColor(0xFFD5DBE7, 0xFF3D4452), outlineVariant = Line,
        error = Danger
    )

// Bascule jour/nuit : si la veille est choisie, on construit un schéma sombre
// à partir des mêmes couleurs vivantes ; sinon on prend LightColors.
private val schemaCourant : ColorScheme
    get() = if (ApparenceAtelier.sombre()) darkColorScheme(
        primary = Primary, onPrimary = Color.White,
        primaryContainer = PrimarySoft, onPrimaryContainer = PrimaryDeep,
        secondary = Accent, onSecondary = Color.White,
        secondaryContainer = AccentSoft,
        tertiary = Mint,
        background = Canvas, onBackground = TextDark,
        surface = SurfaceCard, onSurface = TextDark,
        surfaceVariant = SurfaceSoft, onSurfaceVariant = TextSecondary,
        surfaceContainer = SurfaceCard, surfaceContainerHigh = SurfaceCard,
        surfaceContainerHighest = SurfaceSoft, surfaceContainerLow = SurfaceCard,
        outline = themeColor(0xFFD5DBE7, 0xFF3D4452), outlineVariant = Line,
        error = Danger
    )
    else LightColors
/**
 * Typography is a plain val with no dependence on the mode. Font sizes step down from 28 sp to 10
 * sp, and each line height sits 4 to 6 sp above its font size.
 */
val AppTypography = Typography(
    displaySmall = TextStyle(fontWeight = FontWeight.ExtraBold, fontSize = 28.sp, lineHeight = 34.sp, letterSpacing = (-0.5).sp),
    headlineLarge = TextStyle(fontWeight = FontWeight.ExtraBold, fontSize = 24.sp, lineHeight = 30.sp, letterSpacing = (-0.4).sp),
    headlineMedium = TextStyle(fontWeight = FontWeight.Bold, fontSize = 20.sp, lineHeight = 26.sp, letterSpacing = (-0.2).sp),
    titleLarge = TextStyle(fontWeight = FontWeight.Bold, fontSize = 16.sp, lineHeight = 22.sp),
    titleMedium = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 14.sp, lineHeight = 20.sp),
    bodyLarge = TextStyle(fontWeight = FontWeight.Normal, fontSize = 14.sp, lineHeight = 20.sp),
    bodyMedium = TextStyle(fontWeight = FontWeight.Normal, fontSize = 13.sp, lineHeight = 18.sp),
    bodySmall = TextStyle(fontWeight = FontWeight.Normal, fontSize = 12.sp, lineHeight = 16.sp),
    labelLarge = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 13.sp, lineHeight = 18.sp),
    labelMedium = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 12.sp, lineHeight = 16.sp),
    labelSmall = TextStyle(fontWeight = FontWeight.Bold, fontSize = 10.sp, lineHeight = 14.sp, letterSpacing = 0.8.sp)
)

/**
 * Corner radii grow 8, 10, 14, 20 and 28 dp from extraSmall to extraLarge and are the same in both
 * modes.
 */
val AppShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(14.dp),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(28.dp)
)

/**
 * schemaCourant builds a fresh darkColorScheme on each read, with the same arguments LightColors
 * passes. The two schemes therefore differ only in the defaults each builder supplies for roles
 * not passed here. LightColors is itself a getter, so its outline also resolves through themeColor
 * at read time.
 */
@Composable
fun AtelierPrestoTheme(content: @Composable () -> Unit) {
    // colorScheme is read when this body runs. Children reading MaterialTheme.colorScheme see the
    // values captured then, while direct reads of the top-level getters resolve at the moment they
    // are made.
    MaterialTheme(
        colorScheme = schemaCourant,
        typography = AppTypography,
        shapes = AppShapes,
        content = content
    )
}
