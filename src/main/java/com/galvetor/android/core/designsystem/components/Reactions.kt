/*
 * Shows a row of reaction toggles followed by a button that opens a popup grid of every code in
 * ALL_REACTIONS. ReactionsBar owns the showPicker flag: the button sets it, the picker is composed
 * only while it is true, and both picking and dismissing clear it. Selection is a single nullable
 * code matched by equality, and the same ReactionToggle draws both the bar and the grid cells. A
 * tap only reports the code through onReact, so the caller must pass the new selection back in.
 */
package com.galvetor.android.core.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddReaction
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.galvetor.android.R
import com.galvetor.android.core.designsystem.theme.GalveTorTheme

/**
 * The order here is the picker's display order. The grid fills five per row, so the sixth code
 * starts the second row. Items carry no key, so cells are tracked by position.
 */
val ALL_REACTIONS: List<String> = listOf(
    "u1f525", "u1f351", "u1f352", "u1f353", "u1f44d_0",
    "u1f44f_0", "u1f48b", "u1f495", "u1f498", "u1f601",
    "u1f602", "u1f607", "u1f60d", "u1f618", "u1f970",
    "u1f973", "u1f975", "u1f994", "u263a", "u2764",
    "u1f608", "u1f922", "u1f92c", "u1f92e", "u1f44e_0",
    "u1f4a9", "u1f64f_0", "u1f37b", "u1f984", "u2603",
    "u1f37e", "u1f3c6", "u1f435", "u1f44c_0", "u1f383",
    "u1f384", "u1f389", "u1f392", "u1f31a", "u1f31d",
    "u1f32d", "u1f494", "u1f47f", "u1f971", "u1f97a",
    "u2620", "u2639",

    "u1f613", "u1f616", "u1f61f", "u1f621", "u1f624", "u1f631", "u1f634",
    "u1f628", "u1f630", "u1f614", "u1f622", "u1f623",
    "u1f192", "u1f440", "u1f47b", "u1f47e", "u1f485_0",
    "u1f48a", "u1f4a2", "u1f4aa_0", "u1f4af", "u1f54a",
    "u1f5ff", "u1f605", "u1f610", "u1f611", "u1f633",
    "u1f645_0_m", "u1f645_0_w", "u1f648", "u1f649", "u1f6a9", "u1f6ad", "u1f6af",
    "u1f911", "u1f913", "u1f914", "u1f918_0", "u1f919_0", "u1f91d",
    "u1f91e_0", "u1f91f_0", "u1f921", "u1f923", "u1f924",
    "u1f925", "u1f926_0_m", "u1f926_0",
    "u1f928", "u1f92a", "u1f92b", "u1f92f", "u1f937_0_m", "u1f937_0_w",
    "u1f942", "u1f947", "u1f948", "u1f949", "u1f974", "u1f976",
    "u270a_0", "u270d_0", "u2728", "u2753", "u26a1",
)

/**
 * Tappable reaction toggle. Always shows the colored asset; when selected,
 * a theme-tinted copy filling the whole slot is drawn behind it.
 */
@Composable
fun ReactionToggle(
    code: String,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The slot is 36dp and the main emoji is 28dp, which leaves a 4dp margin on each side. A
    // full-size tinted copy shows through in that margin.
    Box(
        modifier = modifier
            .size(36.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Box draws its children in order, so this tinted copy sits underneath. SrcIn keeps only
        // the asset's alpha and paints it in the accent color, which gives a solid silhouette.
        if (isSelected) {
            ReactionEmoji(
                code = code,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                colorFilter = ColorFilter.tint(
                    color = GalveTorTheme.colors.accentPrimary,
                    blendMode = BlendMode.SrcIn,
                ),
            )
        }
        // This is drawn last, so the colored emoji stays on top whether or not the toggle is
        // selected.
        ReactionEmoji(
            code = code,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
        )
    }
}

@Composable
fun MoreReactionsButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = GalveTorTheme.colors
    // The 36dp size matches ReactionToggle so the button lines up with the toggles in the row. The
    // clip comes before the background and clickable, so both the fill and the touch ripple stay
    // circular.
    Box(
        modifier = modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(colors.backgroundSecondary)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Outlined.AddReaction,
            contentDescription = stringResource(R.string.cd_more_reactions),
            modifier = Modifier.size(22.dp),
            tint = colors.accentPrimary,
        )
    }
}

/**
 * Row of reaction toggles + trailing "+" button that opens a popover
 * picker containing every reaction in [ALL_REACTIONS] (5 columns,
 * scrollable vertically). Dismisses once a reaction is picked.
 */
@Composable
fun ReactionsBar(
    reactions: List<String>,
    selected: String?,
    onReact: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // A spacer follows every toggle, including the last one, so the "+" button also sits 8dp
        // away. An empty list shows only the button.
        for (code in reactions) {
            ReactionToggle(
                code = code,
                isSelected = code == selected,
                onClick = { onReact(code) },
            )
            Spacer(Modifier.width(8.dp))
        }
        // The picker popup anchors to this Box, i.e. to the "+" button.
        Box(contentAlignment = Alignment.TopStart) {
            // This flag lives in the composition, starts false each time the bar enters it, and is
            // not saved anywhere else.
            var showPicker by remember { mutableStateOf(false) }
            MoreReactionsButton(onClick = { showPicker = true })
            if (showPicker) {
                // onReact runs before the picker closes. The highlight changes only if the caller
                // recomposes the bar with a new selected value.
                ReactionsPicker(
                    selected = selected,
                    onPick = { code ->
                        onReact(code)
                        showPicker = false
                    },
                    onDismiss = { showPicker = false },
                )
            }
        }
    }
}

@Composable
private fun ReactionsPicker(
    selected: String?,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = GalveTorTheme.colors
    // Gap between the anchor and the picker placed above it.
    val gapPx = with(LocalDensity.current) { 8.dp.roundToPx() }
    // The provider is rebuilt only when gapPx changes, which happens on a density change.
    val positionProvider = remember(gapPx) { AboveAnchorPopupPositionProvider(gapPx) }

    Popup(
        popupPositionProvider = positionProvider,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        Surface(
            modifier = Modifier.width(248.dp),
            shape = RoundedCornerShape(16.dp),
            color = colors.backgroundSecondary,
        ) {
            LazyVerticalGrid(
                columns = GridCells.Fixed(5),
                modifier = Modifier
                    .heightIn(max = 300.dp)
                    .padding(6.dp),
            ) {
                // Picking a cell calls onPick, which reports the code and closes the picker. The
                // current selection is highlighted here just as in the bar.
                items(ALL_REACTIONS) { code ->
                    ReactionToggle(
                        code = code,
                        isSelected = code == selected,
                        onClick = { onPick(code) },
                        modifier = Modifier.padding(4.dp),
                    )
                }
            }
        }
    }
}
