/*
 * Square icon edge lengths in dp, stepping through 16, 20 and 24, then 40.
 */
package com.galvetor.android.core.designsystem.theme

import androidx.compose.ui.unit.dp

/**
 * Icon square sizes.
 */
object IconSize {
    val small = 16.dp
    val medium = 20.dp
    val large = 24.dp
    val huge = 40.dp
}
