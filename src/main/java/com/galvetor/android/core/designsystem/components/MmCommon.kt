/*
 * Provides two theme-styled Compose building blocks: an uppercase section label in the secondary
 * text color, and a rounded, bordered card laid out as a column. Both read their colors from
 * GalveTorTheme when they compose.
 */
package com.galvetor.android.core.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.galvetor.android.core.designsystem.theme.GalveTorTheme

/**
 * The caller's modifier comes first, so any padding it adds sits outside the built-in top and
 * bottom padding, and the label always spans the full width.
 */
@Composable
fun SectionHeader(
    text: String,
    modifier: Modifier = Modifier,
    topPadding: Dp = 20.dp,
    bottomMargin: Dp = 8.dp,
) {
    val colors = GalveTorTheme.colors
    Text(
        text = text.uppercase(),
        modifier = modifier
            .fillMaxWidth()
            .padding(top = topPadding, bottom = bottomMargin),
        color = colors.textSecondary,
        fontSize = 12.sp,
        letterSpacing = 0.08.em,
    )
}

@Composable
fun MmCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = GalveTorTheme.colors
    val shape = RoundedCornerShape(14.dp)
    // Clipping comes before the background, so the surface fill stays inside the 14dp rounded
    // corners, and the border is drawn with the same shape.
    val base = modifier
        .fillMaxWidth()
        .clip(shape)
        .background(colors.surface)
        .border(1.dp, colors.divider, shape)
    // The click handler is added after the clip, so its ripple stays within the rounded shape.
    // With a null onClick, no click handling is attached.
    val clickableModifier = if (onClick != null) base.clickable(onClick = onClick) else base
    Column(modifier = clickableModifier, content = content)
}
