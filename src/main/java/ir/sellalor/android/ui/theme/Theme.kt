/*
 * Builds the app's Material 3 theme from two fixed colour schemes and the Mikhak typography,
 * choosing the scheme by a dark flag that defaults to the system setting. Content composed inside
 * SellaLorTheme reads these values through MaterialTheme.
 */
package ir.sellalor.android.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not set here, such as onSecondary or error, keep lightColorScheme's defaults.
 */
private val LightColorScheme = lightColorScheme(
    primary = BrandPrimary,
    onPrimary = Color.White,
    primaryContainer = BrandPrimaryContainer,
    onPrimaryContainer = Color(0xFF2B1A6E),
    secondary = BrandSecondary,
    secondaryContainer = BrandSecondaryContainer,
    tertiary = BrandAccent,
    background = LightBackground,
    onBackground = OnLightSurface,
    surface = LightSurface,
    onSurface = OnLightSurface,
    surfaceVariant = LightSurfaceVariant,
    onSurfaceVariant = OnLightSurfaceVariant,
)

/**
 * Only BrandAccent and BrandPrimaryContainer come from the shared palette; primary and secondary
 * take separate values here.
 */
private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFF9A86F7),
    onPrimary = Color(0xFF2B1A6E),
    primaryContainer = Color(0xFF4530A6),
    onPrimaryContainer = BrandPrimaryContainer,
    secondary = Color(0xFF4FD8CC),
    secondaryContainer = Color(0xFF0B4B45),
    tertiary = BrandAccent,
    background = DarkBackground,
    onBackground = OnDarkSurface,
    surface = DarkSurface,
    onSurface = OnDarkSurface,
    surfaceVariant = DarkSurfaceVariant,
    onSurfaceVariant = OnDarkSurfaceVariant,
)

/**
 * The scheme depends only on darkTheme, so passing false forces light mode even on a dark system.
 */
@Composable
fun SellaLorTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
        typography = Typography,
        content = content,
    )
}
