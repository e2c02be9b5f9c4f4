/*
 * Sets up the app's Material 3 theme from fixed light and dark color schemes and a serif
 * typography. EvraVikTheme picks the scheme from the system dark-mode setting and wraps its
 * content in MaterialTheme.
 */
package app.evravik.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Light palette with a warm off-white background and surface and a muted green primary; color
 * roles not listed keep the Material 3 defaults.
 */
private val Light = lightColorScheme(
    primary            = Color(0xFF5E7A4F),
    onPrimary          = Color.White,
    secondary          = Color(0xFF8A8780),
    background         = Color(0xFFF6F4EF),
    onBackground       = Color(0xFF2A2B2E),
    surface            = Color(0xFFF6F4EF),
    onSurface          = Color(0xFF2A2B2E),
    surfaceVariant     = Color(0xFFE9E2D3),
    onSurfaceVariant   = Color(0xFF4A4740),
    outline            = Color(0xFFB9B2A3),
)

/**
 * Dark counterpart covering the same roles; only secondary matches the light scheme.
 */
private val Dark = darkColorScheme(
    primary            = Color(0xFF86A374),
    onPrimary          = Color(0xFF14200F),
    secondary          = Color(0xFF8A8780),
    background         = Color(0xFF1C1D1F),
    onBackground       = Color(0xFFE8E6E1),
    surface            = Color(0xFF1C1D1F),
    onSurface          = Color(0xFFE8E6E1),
    surfaceVariant     = Color(0xFF2E2C28),
    onSurfaceVariant   = Color(0xFFCFC8B8),
    outline            = Color(0xFF5B5242),
)

/**
 * Public accent color kept outside both schemes, so it stays the same in light and dark mode.
 */
val Gold = Color(0xFFC9A227)

// Serif letterforms for display, headline and title text.
private val Serif = FontFamily.Serif
/**
 * Only these four styles are overridden, and every other text style keeps the Material 3 default.
 */
private val Type = Typography(
    headlineSmall  = TextStyle(fontFamily = Serif, fontWeight = FontWeight.Normal, fontSize = 22.sp, lineHeight = 28.sp),
    headlineMedium = TextStyle(fontFamily = Serif, fontWeight = FontWeight.Normal, fontSize = 28.sp, lineHeight = 34.sp),
    displaySmall   = TextStyle(fontFamily = Serif, fontWeight = FontWeight.Normal, fontSize = 34.sp, lineHeight = 40.sp),
    titleMedium    = TextStyle(fontFamily = Serif, fontWeight = FontWeight.Medium, fontSize = 17.sp, lineHeight = 22.sp),
)

@Composable
fun EvraVikTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) Dark else Light,
        typography  = Type,
        content     = content,
    )
}
