/*
 * Stroke widths in dp: a one-dp hairline plus two thicker ring weights.
 */
package com.galvetor.android.core.designsystem.theme

import androidx.compose.ui.unit.dp

/** Border widths. */
object BorderWidth {
    val hairline = 1.dp
    val ringThin = 2.dp
    val ringThick = 3.dp
}
