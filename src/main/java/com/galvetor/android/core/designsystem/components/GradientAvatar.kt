/*
 * Draws a circular avatar image loaded with Coil, either plain or inside a brand-gradient ring.
 * The ring comes from three nested circles: a gradient disc, a smaller disc in the primary
 * background color, and the cropped image on top. Each circle is inset evenly on all sides from
 * the one around it.
 */
package com.galvetor.android.core.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.galvetor.android.core.designsystem.theme.GalveTorGradients
import com.galvetor.android.core.designsystem.theme.GalveTorTheme

/**
 * Profile avatar. When both [ring] and [hasStory] are true, it gets the brand gradient ring
 * with a 2dp gap.
 */
@Composable
fun GradientAvatar(
    imageUrl: String?,
    size: Dp,
    modifier: Modifier = Modifier,
    ring: Boolean = true,
    hasStory: Boolean = false,
) {
    val colors = GalveTorTheme.colors
    // Takes the plain path unless both flags are true, so ring=true alone shows no ring.
    if (!ring || !hasStory) {
        AsyncImage(
            model = imageUrl,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = modifier
                .size(size)
                .clip(CircleShape)
                .background(colors.backgroundTertiary),
        )
        return
    }
    // At 56dp the ring is 3dp, giving a 50dp inner disc and a 46dp image (56 − 2·5).
    val ringWidth = if (size >= 56.dp) 3.dp else 2.dp
    val gap = 2.dp
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(GalveTorGradients.brand()),
        contentAlignment = Alignment.Center,
    ) {
        // Covers all of the gradient except the outer band, and its own uncovered edge around the
        // image forms the gap.
        Box(
            modifier = Modifier
                .size(size - ringWidth * 2)
                .clip(CircleShape)
                .background(colors.backgroundPrimary),
            contentAlignment = Alignment.Center,
        ) {
            AsyncImage(
                model = imageUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(size - (ringWidth + gap) * 2)
                    .clip(CircleShape)
                    .background(colors.backgroundTertiary),
            )
        }
    }
}
