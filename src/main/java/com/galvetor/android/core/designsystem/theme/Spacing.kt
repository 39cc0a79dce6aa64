/*
 * Fixed spacing constants in dp, rising from 4 dp to 40 dp, grouped in one object.
 */
package com.galvetor.android.core.designsystem.theme

import androidx.compose.ui.unit.dp

object Spacing {
    val tiny = 4.dp
    val small = 8.dp
    val medium = 12.dp
    val md = 16.dp
    val large = 20.dp
    val lg = 24.dp
    val xl = 32.dp
    val xxl = 40.dp
}
