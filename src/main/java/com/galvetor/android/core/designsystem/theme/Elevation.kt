package com.galvetor.android.core.designsystem.theme

import androidx.compose.ui.unit.dp

/**
 * Shadow tokens expressed as elevation values.
 */
object Elevation {
    /**
     * Steps are uneven (2, 8, 18 dp); pick a token rather than deriving one.
     */
    val sm = 2.dp
    val md = 8.dp
    val lg = 18.dp
}
