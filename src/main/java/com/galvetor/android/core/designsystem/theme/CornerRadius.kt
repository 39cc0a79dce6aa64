package com.galvetor.android.core.designsystem.theme

import androidx.compose.ui.unit.dp

/**
 * Corner radii. `pill` gives fully-rounded corners.
 */
object CornerRadius {
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 14.dp
    val xl = 18.dp
    val xxl = 22.dp
    /**
     * 999 dp overshoots any half-height, so shapes clamp to fully round ends.
     */
    val pill = 999.dp
    /** Photo tiles. */
    val photoTile = 4.dp
}
