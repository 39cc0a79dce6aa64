package com.galvetor.android.core.designsystem.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import com.galvetor.android.core.designsystem.theme.GalveTorTheme

/*
 * The design system's long-press context menu surface.
 *
 * Calling screens only track the press position
 * (`Modifier.trackPressOffset` + `rememberPressOffset` + `pressDpOffset`); the surface's look (shape,
 * colour, border) is set in this file.
 */

/**
 * Context menu host, shown on a long press or right click.
 *
 * @param expanded whether the menu is shown; the calling screen owns this state
 * @param onDismiss called on a tap outside or on back
 * @param offset where the menu opens (DpOffset), usually `pressDpOffset(rememberPressOffset())`
 * @param content M3 `DropdownMenuItem` children (`MmContextMenuItem` is meant for this)
 */
@Composable
fun MmContextMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    offset: DpOffset = DpOffset(0.dp, 0.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = GalveTorTheme.colors
    // Both elevations are zero, so the border alone separates the surface and surfaceElevated is
    // not tinted by tonal elevation.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
        modifier = modifier,
        offset = offset,
        shape = RoundedCornerShape(14.dp),
        containerColor = colors.surfaceElevated,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(width = 1.dp, color = colors.divider),
        content = content,
    )
}

/**
 * One context menu item: icon and label. destructive gives the error tint, otherwise textPrimary.
 */
@Composable
fun MmContextMenuItem(
    label: String,
    onClick: () -> Unit,
    icon: ImageVector? = null,
    destructive: Boolean = false,
) {
    val colors = GalveTorTheme.colors
    val color = if (destructive) colors.statusError else colors.textPrimary
    DropdownMenuItem(
        text = { Text(text = label, color = color) },
        onClick = onClick,
        leadingIcon = icon?.let {
            {
                // The icon is decorative because the label text already names the action.
                Icon(
                    imageVector = it,
                    contentDescription = null,
                    tint = color,
                )
            }
        },
    )
}

/**
 * Offset state that remembers the last press position, so the context menu opens at the finger.
 * The `trackPressOffset` modifier updates it.
 *
 * In the calling screen: `val pressOffset = rememberPressOffset()`
 */
@Composable
fun rememberPressOffset(): MutableState<Offset> = remember { mutableStateOf(Offset.Zero) }

/**
 * Records the position of the last down into the given Offset state. Attach it to a card or cell
 * to supply the context menu position. With `requireUnconsumed=false`, a down that was already
 * consumed is still recorded.
 */
fun Modifier.trackPressOffset(state: MutableState<Offset>): Modifier =
    this.pointerInput(Unit) {
        // The block is keyed on Unit and never restarts, so pass the same state instance on every
        // recomposition, as rememberPressOffset does. Each gesture records only its first down,
        // not later moves.
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            // The position is in pixels, local to the element this modifier is attached to.
            state.value = down.position
        }
    }

/**
 * Converts the Offset state to a DpOffset with the current density, ready for DropdownMenu's offset.
 */
@Composable
fun pressDpOffset(state: MutableState<Offset>): DpOffset {
    val density = LocalDensity.current
    return with(density) {
        // Reading state.value here recomposes the caller on every new down. Example: at density
        // 2.5, a down at (250px, 100px) becomes DpOffset(100.dp, 40.dp).
        DpOffset(state.value.x.toDp(), state.value.y.toDp())
    }
}
