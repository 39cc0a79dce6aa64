/*
 * Five public button variants differ only in fill brush, text color and whether they expose
 * enabled, and each forwards to the private MmButton. MmButton draws the same shape, size, tap
 * handling and label for all of them. Colors are read from GalveTorTheme.colors during
 * composition, so a button follows the light or dark palette of the GalveTorTheme around it. Only
 * the primary variant passes enabled; the others always use MmButton's default of true.
 */
package com.galvetor.android.core.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvetor.android.core.designsystem.theme.CornerRadius
import com.galvetor.android.core.designsystem.theme.GalveTorGradients
import com.galvetor.android.core.designsystem.theme.GalveTorTheme

/** Filled accent button (save, share, publish). */
@Composable
fun MmPrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    val colors = GalveTorTheme.colors
    MmButton(text, onClick, modifier, SolidColor(colors.accentPrimary), colors.textOnAccent, enabled)
}

/** Neutral button (edit profile, unfollow, write, close). */
@Composable
fun MmSecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val colors = GalveTorTheme.colors
    MmButton(text, onClick, modifier, SolidColor(colors.backgroundTertiary), colors.textPrimary)
}

/** Follow button: blue to purple gradient. */
@Composable
fun MmAccentButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // With no start or end given, linearGradient runs from the button's top-left corner to its
    // bottom-right, and the spread passes each entry of coolStops as one offset-to-color stop.
    MmButton(text, onClick, modifier, Brush.linearGradient(*GalveTorGradients.coolStops), GalveTorTheme.colors.textOnAccent)
}

/** Destructive action (logout). */
@Composable
fun MmDangerButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val colors = GalveTorTheme.colors
    MmButton(text, onClick, modifier, SolidColor(colors.statusError), colors.textOnAccent)
}

/** Promotion button: brand pill gradient. */
@Composable
fun MmPromoteButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    MmButton(text, onClick, modifier, GalveTorGradients.pill(), GalveTorTheme.colors.textOnAccent)
}

/**
 * Modifier order matters here. alpha wraps everything, so a disabled button fades its fill and
 * label together. clip comes before background and clickable, so the fill and the press ripple
 * both stay inside the rounded shape. padding comes last, so the whole padded box takes taps, not
 * just the text.
 */
@Composable
private fun MmButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier,
    fill: Brush,
    textColor: Color,
    enabled: Boolean = true,
) {
    val shape = RoundedCornerShape(CornerRadius.md)
    Box(
        modifier = modifier
            .heightIn(min = 44.dp)
            .alpha(if (enabled) 1f else 0.5f)
            .clip(shape)
            .background(fill)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // With a single line and the default overflow, a label wider than the button is cut off
        // instead of wrapping, so the button never grows to a second line.
        Text(text = text, color = textColor, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}
