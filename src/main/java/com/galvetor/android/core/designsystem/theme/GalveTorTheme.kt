package com.galvetor.android.core.designsystem.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable

/**
 * Both getters read composition locals, so they only reflect values set by an enclosing
 * GalveTorTheme.
 */
object GalveTorTheme {
    val colors: GalveTorColors
        @Composable get() = LocalGalveTorColors.current

    val typography: Typography
        @Composable get() = MaterialTheme.typography
}
