/*
 * Colour constants read by the theme's light and dark schemes; the brand tones serve both modes,
 * and each neutral set serves one mode.
 */
package ir.sellalor.android.ui.theme

import androidx.compose.ui.graphics.Color

// Brand palette: violet primary, teal secondary, amber accent.
val BrandPrimary = Color(0xFF6C4CF1)
val BrandPrimaryContainer = Color(0xFFEAE5FF)
val BrandSecondary = Color(0xFF00B8A9)
val BrandSecondaryContainer = Color(0xFFCBF5F0)
val BrandAccent = Color(0xFFFFB648)

val LightBackground = Color(0xFFF7F7FB)
val LightSurface = Color(0xFFFFFFFF)
val LightSurfaceVariant = Color(0xFFF0EFF6)
val OnLightSurface = Color(0xFF1D1B25)
val OnLightSurfaceVariant = Color(0xFF5B5866)

/**
 * Dark neutrals; the dark scheme pairs them with its own primary and secondary values instead of
 * BrandPrimary or BrandSecondary.
 */
val DarkBackground = Color(0xFF141218)
val DarkSurface = Color(0xFF1D1B24)
val DarkSurfaceVariant = Color(0xFF2B2833)
val OnDarkSurface = Color(0xFFE7E3EE)
val OnDarkSurfaceVariant = Color(0xFFAAA4B5)
