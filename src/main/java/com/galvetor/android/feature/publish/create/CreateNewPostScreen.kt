/*
 * Draws a post-creation screen with a toolbar, a large square preview of the chosen image and a
 * four-column gallery grid of local image paths. The screen holds no state: the caller owns the
 * selection through selectedIndex and gets taps back through onSelect, then passes the new index
 * in on the next recomposition. Back and Next only forward clicks to the caller's callbacks.
 */
package com.galvetor.android.feature.publish.create

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.galvetor.android.R
import com.galvetor.android.core.designsystem.theme.GalveTorTheme

/**
 * The images are plain file paths. Selection is tracked by position, so duplicate paths are still
 * separate cells and only the one at selectedIndex is highlighted.
 */
@Composable
fun CreateNewPostScreen(
    images: List<String>,
    selectedIndex: Int,
    onBack: () -> Unit,
    onNext: () -> Unit,
    onSelect: (Int) -> Unit,
) {
    // Every color below comes from this theme object, so the screen follows whatever palette
    // GalveTorTheme supplies.
    val colors = GalveTorTheme.colors

    Column(
        modifier = Modifier.fillMaxSize().background(colors.backgroundPrimary),
    ) {
        // Toolbar
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .background(colors.toolbarBackground)
                .padding(start = 4.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 48dp button plus the Row's 4dp start padding keeps the back arrow's touch target
            // at the usual minimum size.
            IconButton(onClick = onBack, modifier = Modifier.size(48.dp)) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource(R.string.cd_back),
                    tint = colors.toolbarIcon,
                )
            }
            Text(
                text = stringResource(R.string.create_title),
                modifier = Modifier.weight(1f).padding(start = 4.dp),
                color = colors.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
            // The title's weight(1f) takes all the spare width, which pushes this button to the
            // right edge.
            Button(
                onClick = onNext,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.accentPrimary,
                    contentColor = colors.textOnAccent,
                ),
            ) {
                Text(
                    text = stringResource(R.string.create_next),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }

        // Preview
        AsyncImage(
            model = images.getOrNull(selectedIndex)?.let { "file://$it" },
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .background(colors.backgroundSecondary),
            contentScale = ContentScale.Crop,
        )

        // A 1dp divider under the preview. The same divider is drawn again under the gallery
        // label.
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(colors.divider))

        // A small, letter-spaced caption for the gallery. It uses the screen background so it
        // reads as a band between the two dividers.
        Text(
            text = stringResource(R.string.create_gallery),
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.backgroundPrimary)
                .padding(horizontal = 12.dp, vertical = 7.dp),
            color = colors.textSecondary,
            fontSize = 11.sp,
            letterSpacing = 0.08.em,
        )

        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(colors.divider))

        // Gallery grid
        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            modifier = Modifier.fillMaxSize(),
        ) {
            // The preview just above uses images.getOrNull(selectedIndex), so an index such as -1,
            // or any index into an empty list, gives a null model and shows only the secondary
            // background, with no cell highlighted.
            itemsIndexed(images) { index, path ->
                val isSelected = index == selectedIndex
                // The 1dp padding on every side leaves a 2dp gap between neighbours. The border
                // comes after padding and clickable in the chain, so it is drawn inside the padded
                // area.
                Box(
                    modifier = Modifier
                        .padding(1.dp)
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .clickable { onSelect(index) }
                        .then(
                            if (isSelected) Modifier.border(3.dp, colors.accentPrimary)
                            else Modifier
                        ),
                ) {
                    AsyncImage(
                        model = "file://$path",
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                    // Box children stack in order, so this overlay is drawn over the image and
                    // tints the selected cell.
                    if (isSelected) {
                        // The overlay is the accent color at 50% alpha, so the thumbnail stays
                        // visible beneath it.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(colors.accentPrimary.copy(alpha = 0.5f)),
                        )
                    }
                }
            }
        }
    }
}
