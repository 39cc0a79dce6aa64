/*
 * Draws a full-width header on the theme's primary background, in one of two layouts chosen by
 * brand. The brand layout is a Row with a gradient-painted bold title and, only when onCreatePost
 * is non-null, a trailing icon button that calls it. The plain layout is a single SemiBold Text.
 * In both layouts the caller's modifier goes on the outermost element, ahead of the built-in
 * width, background and padding.
 */
package com.galvetor.android.core.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvetor.android.R
import com.galvetor.android.core.designsystem.theme.GalveTorGradients
import com.galvetor.android.core.designsystem.theme.GalveTorTheme
import com.galvetor.android.core.designsystem.theme.montserratFamily

/**
 * Top bar.
 *
 * - **Brand variant** (`brand = true`): [title] in the gradient plus an optional
 *   "+" button at the end (when [onCreatePost] is given). Uses
 *   [GalveTorGradients.brand] through `TextStyle(brush=…)`.
 * - **Plain variant** (`brand = false`): a plain [title].
 */
@Composable
fun FeedTopBar(
    title: String,
    modifier: Modifier = Modifier,
    brand: Boolean = false,
    onCreatePost: (() -> Unit)? = null,
) {
    // The theme colors are read once here and shared by both branches, for the background and the
    // text or icon tint.
    val colors = GalveTorTheme.colors
    if (brand) {
        Row(
            modifier = modifier
                .fillMaxWidth()
                .background(colors.backgroundPrimary)
                .padding(start = 16.dp, top = 10.dp, end = 8.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The brush in TextStyle paints the gradient across the glyphs, and no color is set
            // alongside it.
            Text(
                text = title,
                style = TextStyle(
                    brush = GalveTorGradients.brand(),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = montserratFamily,
                    letterSpacing = 0.5.sp,
                ),
            )
            if (onCreatePost != null) {
                // The weighted Spacer takes all width left over by the title, which pushes the
                // button to the end edge. Without it the button would sit right after the title.
                Spacer(Modifier.weight(1f))
                // The button gives a 48dp touch area around a 24dp icon.
                IconButton(
                    onClick = onCreatePost,
                    modifier = Modifier.size(48.dp),
                ) {
                    Icon(
                        imageVector = Icons.Outlined.AddBox,
                        contentDescription = stringResource(R.string.profile_create_post),
                        modifier = Modifier.size(24.dp),
                        tint = colors.textPrimary,
                    )
                }
            }
        }
    } else {
        // No Row is used here, so the modifier, background and padding apply directly to the Text,
        // with zero end padding.
        Text(
            text = title,
            modifier = modifier
                .fillMaxWidth()
                .background(colors.backgroundPrimary)
                .padding(start = 16.dp, top = 16.dp, end = 0.dp, bottom = 8.dp),
            color = colors.textPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
