/*
 * Chooses one of two prebuilt palettes and publishes it twice: as the app's own colors through
 * LocalGalveTorColors, and as the Material color scheme, together with appTypography. Both schemes
 * are built once, when the file loads, from lightGalveTorColors and darkGalveTorColors, so
 * switching theme only swaps references. Content inside GalveTorTheme can read either source. A
 * Material role not mapped in the schemes keeps the library default for light or dark.
 */
package com.galvetor.android.core.designsystem.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

/**
 * Material components take their colors from this scheme, so it is built from the same palette as
 * LocalGalveTorColors; onPrimary, onSecondary and onError all use textOnAccent.
 */
private val LightColorScheme = lightColorScheme(
    primary = lightGalveTorColors.accentPrimary,
    onPrimary = lightGalveTorColors.textOnAccent,
    secondary = lightGalveTorColors.accentSecondary,
    onSecondary = lightGalveTorColors.textOnAccent,
    background = lightGalveTorColors.backgroundPrimary,
    onBackground = lightGalveTorColors.textPrimary,
    surface = lightGalveTorColors.surface,
    onSurface = lightGalveTorColors.textPrimary,
    surfaceVariant = lightGalveTorColors.backgroundTertiary,
    onSurfaceVariant = lightGalveTorColors.textSecondary,
    error = lightGalveTorColors.statusError,
    onError = lightGalveTorColors.textOnAccent,
    outline = lightGalveTorColors.divider,
    outlineVariant = lightGalveTorColors.dividerLight
)

/**
 * Mirrors the light mapping field for field; a role added to one scheme should be added to both.
 */
private val DarkColorScheme = darkColorScheme(
    primary = darkGalveTorColors.accentPrimary,
    onPrimary = darkGalveTorColors.textOnAccent,
    secondary = darkGalveTorColors.accentSecondary,
    onSecondary = darkGalveTorColors.textOnAccent,
    background = darkGalveTorColors.backgroundPrimary,
    onBackground = darkGalveTorColors.textPrimary,
    surface = darkGalveTorColors.surface,
    onSurface = darkGalveTorColors.textPrimary,
    surfaceVariant = darkGalveTorColors.backgroundTertiary,
    onSurfaceVariant = darkGalveTorColors.textSecondary,
    error = darkGalveTorColors.statusError,
    onError = darkGalveTorColors.textOnAccent,
    outline = darkGalveTorColors.divider,
    outlineVariant = darkGalveTorColors.dividerLight
)

/**
 * darkTheme defaults to the system setting, and the one flag selects both the custom palette and
 * the Material scheme.
 */
@Composable
fun GalveTorTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // The palette chosen here and the scheme passed to MaterialTheme must stay on the same branch,
    // or custom and Material colors would disagree.
    val colors = if (darkTheme) darkGalveTorColors else lightGalveTorColors
    // The provider wraps MaterialTheme, so the content lambda and every Material component inside
    // it see the custom palette as well as the scheme.
    CompositionLocalProvider(LocalGalveTorColors provides colors) {
        MaterialTheme(
            colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
            typography = appTypography,
            content = content
        )
    }
}
