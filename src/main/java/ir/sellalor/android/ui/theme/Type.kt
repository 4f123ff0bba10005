/*
 * Defines the app's text styles, all in the bundled Mikhak family, and packs them into the
 * Material 3 Typography that SellaLorTheme installs. A private helper turns weight, size and
 * line-height numbers into a TextStyle, so each of the fifteen roles takes one line.
 */
package ir.sellalor.android.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ir.sellalor.android.R

// Mikhak Persian font in four weights.
val MikhakFontFamily = FontFamily(
    Font(R.font.mikhak_regular, FontWeight.Normal),
    Font(R.font.mikhak_medium, FontWeight.Medium),
    Font(R.font.mikhak_semibold, FontWeight.SemiBold),
    Font(R.font.mikhak_bold, FontWeight.Bold),
)

/**
 * Size and lineHeight are plain ints converted to sp, so both scale with the user's font-size
 * setting; for example, 14 and 23 give 14.sp text on 23.sp lines.
 */
private fun mikhakStyle(weight: FontWeight, size: Int, lineHeight: Int) = TextStyle(
    fontFamily = MikhakFontFamily,
    fontWeight = weight,
    fontSize = size.sp,
    lineHeight = lineHeight.sp,
)

val Typography = Typography(
    displayLarge = mikhakStyle(FontWeight.Bold, 48, 62),
    displayMedium = mikhakStyle(FontWeight.Bold, 40, 52),
    displaySmall = mikhakStyle(FontWeight.Bold, 32, 44),
    headlineLarge = mikhakStyle(FontWeight.Bold, 30, 42),
    headlineMedium = mikhakStyle(FontWeight.Bold, 26, 38),
    headlineSmall = mikhakStyle(FontWeight.Bold, 22, 32),
    titleLarge = mikhakStyle(FontWeight.SemiBold, 20, 30),
    titleMedium = mikhakStyle(FontWeight.SemiBold, 18, 28),
    titleSmall = mikhakStyle(FontWeight.Medium, 15, 22),
    bodyLarge = mikhakStyle(FontWeight.Normal, 16, 26),
    bodyMedium = mikhakStyle(FontWeight.Normal, 14, 23),
    bodySmall = mikhakStyle(FontWeight.Normal, 12, 19),
    labelLarge = mikhakStyle(FontWeight.Medium, 15, 22),
    labelMedium = mikhakStyle(FontWeight.Medium, 13, 19),
    labelSmall = mikhakStyle(FontWeight.Medium, 11, 16),
)
