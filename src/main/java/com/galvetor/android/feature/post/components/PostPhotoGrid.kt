/*
 * Lays out post photos in a fixed number of columns, putting each photo in the currently shortest
 * column with a height scaled from its width-to-height ratio. The scrollable modifier changes a
 * scroll offset kept here, and each measure pass clamps that offset to the content height it has
 * just computed. Only tiles inside the viewport, widened by a prefetch margin, are subcomposed and
 * placed. The highest placed index feeds a flow that asks for more posts near the end of the list.
 */
package com.galvetor.android.feature.post.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.rememberScrollableState
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.galvetor.android.core.data.model.Post
import com.galvetor.android.core.designsystem.theme.CornerRadius
import kotlin.math.roundToInt

/**
 * Photo grid with dense columns, tile heights following each photo's aspect
 * ratio, subcomposition limited to the viewport plus a prefetch margin, and
 * loading more when the last visible item nears the end of the list.
 */
@Composable
fun PostPhotoGrid(
    posts: List<Post>,
    onPostClick: (Post) -> Unit,
    onLoadMore: () -> Unit,
    modifier: Modifier = Modifier,
    columns: Int = 3,
    spacing: Dp = 2.dp,
    contentPadding: PaddingValues = PaddingValues(2.dp),
    prefetchScreens: Float = 1.5f,
    header: (@Composable () -> Unit)? = null,
) {
    // Saveable, so the position survives recreation; maxScroll and visibleTail are written during
    // measurement and read by the scroll lambda and the effect below.
    var scrollOffset by rememberSaveable { mutableStateOf(0f) }
    var maxScroll by remember { mutableFloatStateOf(0f) }
    var visibleTail by remember { mutableIntStateOf(0) }

    // Returns the consumed delta so scrolling stops at the edges, e.g. offset 10, delta 30 gives
    // offset 0 and consumes 10.
    val scrollableState = rememberScrollableState { delta ->
        val previous = scrollOffset
        scrollOffset = (scrollOffset - delta).coerceIn(0f, maxScroll)
        previous - scrollOffset
    }

    // Keyed on posts.size so the threshold uses the current count; with 30 posts, a tail of 24 or
    // more calls onLoadMore.
    LaunchedEffect(scrollableState, posts.size) {
        snapshotFlow { visibleTail }
            .collect { tail -> if (tail >= posts.size - 6 && posts.isNotEmpty()) onLoadMore() }
    }

    val layoutDirection = LocalLayoutDirection.current
    val tileShape = RoundedCornerShape(CornerRadius.photoTile)

    SubcomposeLayout(
        modifier = modifier
            .clipToBounds()
            .scrollable(scrollableState, Orientation.Vertical),
    ) { constraints ->
        val width = constraints.maxWidth
        val viewport = constraints.maxHeight
        val gap = spacing.roundToPx()
        val start = contentPadding.calculateStartPadding(layoutDirection).roundToPx()
        val end = contentPadding.calculateEndPadding(layoutDirection).roundToPx()
        val top = contentPadding.calculateTopPadding().roundToPx()
        val bottom = contentPadding.calculateBottomPadding().roundToPx()
        // With width 1080, side padding 6, gap 6 and 3 columns: (1080 - 12 - 12) / 3 = 352 px per
        // tile.
        val tileWidth = ((width - start - end - gap * (columns - 1)) / columns).coerceAtLeast(1)
        val headerPlaceable = header?.let {
            subcompose("header") { it() }.first().measure(
                Constraints.fixedWidth((width - start - end).coerceAtLeast(0)),
            )
        }
        // The header takes its own height plus one gap above the first row of tiles.
        val headerHeight = headerPlaceable?.let { it.height + gap } ?: 0
        val heights = IntArray(columns)
        val columnByIndex = IntArray(posts.size)
        val yByIndex = IntArray(posts.size)
        val hByIndex = IntArray(posts.size)
        posts.forEachIndexed { index, post ->
            val photoWidth = post.post_width.takeIf { it > 0 } ?: 1
            val photoHeight = post.post_height.takeIf { it > 0 } ?: 1
            // Long arithmetic prevents overflow; a 1200x1600 photo in a 352 px tile gives 352 *
            // 1600 / 1200 = 469.
            val tileHeight = (tileWidth.toLong() * photoHeight / photoWidth).toInt().coerceAtLeast(1)
            // minBy keeps the first minimum, so ties go to the leftmost column.
            val col = (0 until columns).minBy(heights::get)
            // A gap is added only between tiles in the same column, not above the first one.
            val y = heights[col] + if (heights[col] > 0) gap else 0
            columnByIndex[index] = col
            yByIndex[index] = y
            hByIndex[index] = tileHeight
            heights[col] = y + tileHeight
        }
        val contentHeight = (heights.maxOrNull() ?: 0) + headerHeight + top + bottom
        // Recomputed on every pass, so the scroll lambda clamps against the latest content height.
        maxScroll = (contentHeight - viewport).coerceAtLeast(0).toFloat()
        // Clamped again because a restored offset may exceed the content after posts shrink.
        val offset = scrollOffset.coerceIn(0f, maxScroll).roundToInt()

        // Viewport 2000 and 1.5 screens give 3000, so at offset 500 the window spans -2500 to 5500
        // in content coordinates.
        val prefetch = (viewport * prefetchScreens).roundToInt().coerceAtLeast(0)
        val minY = offset - prefetch
        val maxY = offset + viewport + prefetch

        var highestVisible = 0
        val placeables = buildList {
            headerPlaceable?.let { add(Triple(it, start, top - offset)) }
            posts.forEachIndexed { index, post ->
                val y = top + headerHeight + yByIndex[index]
                // Skips any tile lying wholly above or below the window, so it is never composed.
                if (y + hByIndex[index] < minY || y > maxY) return@forEachIndexed
                val x = start + columnByIndex[index] * (tileWidth + gap)
                // Keying by postId keeps each tile's composition attached to its post as the
                // window moves.
                val placeable = subcompose(post.postId) {
                    AsyncImage(
                        model = post.mediumPhotoUrl ?: post.fullPhotoUrl ?: post.smallPhotoUrl,
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(tileShape)
                            .background(Color.Black)
                            .clickable { onPostClick(post) },
                        // Fill the column-determined frame and crop overflow.
                        contentScale = ContentScale.Crop,
                    )
                }.first().measure(Constraints.fixed(tileWidth, hByIndex[index]))
                // Indices increase, so this ends as the last placed index.
                highestVisible = maxOf(highestVisible, index)
                add(Triple(placeable, x, y - offset))
            }
        }
        // Writing this state during measurement drives the load-more flow.
        visibleTail = highestVisible
        // The layout is only viewport-sized; shifting by offset plus clipToBounds hides everything
        // outside it.
        layout(width, viewport) { placeables.forEach { (placeable, x, y) -> placeable.place(x, y) } }
    }
}
