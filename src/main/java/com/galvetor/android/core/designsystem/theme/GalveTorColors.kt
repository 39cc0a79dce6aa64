package com.galvetor.android.core.designsystem.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * App palette; lightGalveTorColors and darkGalveTorColors pass the values in this order.
 */
@Immutable
data class GalveTorColors(
    val backgroundPrimary: Color,
    val backgroundSecondary: Color,
    val backgroundTertiary: Color,
    val surface: Color,
    val surfaceElevated: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val textOnAccent: Color,
    val accentPrimary: Color,
    val accentPrimaryPressed: Color,
    val accentSecondary: Color,
    val accentOrange: Color,
    val like: Color,
    val accentRed: Color,
    val link: Color,
    val mention: Color,
    val iconPrimary: Color,
    val gradientStart: Color,
    val gradientMid: Color,
    val gradientEnd: Color,
    val navInactive: Color,
    val navActive: Color,
    val toolbarBackground: Color,
    val toolbarIcon: Color,
    val toolbarTitle: Color,
    val textInverse: Color,
    val transparent: Color,
    val iconSecondary: Color,
    val divider: Color,
    val dividerLight: Color,
    val borderInput: Color,
    val border: Color,
    val accountActiveBorder: Color,
    val statusSuccess: Color,
    val statusWarning: Color,
    val statusError: Color,
    val statusInfo: Color,
    val badge: Color,
    val buttonPrimary: Color,
    val buttonDark: Color,
    val scrim: Color,
    val overlay: Color,
    val shimmerBase: Color,
    val shimmerHighlight: Color,
    val shadow: Color,
    val selection: Color,
    val ripple: Color,
)
