/*
 * Fixed avatar diameters in dp, running from 32 for xs up to 96 for profile.
 */
package com.galvetor.android.core.designsystem.theme

import androidx.compose.ui.unit.dp

/** Avatar diameters. */
object AvatarSize {
    val xs = 32.dp
    val sm = 40.dp
    val md = 48.dp
    val lg = 56.dp
    val profile = 96.dp
}
