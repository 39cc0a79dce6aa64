/*
 * Shows a post image in a full-width box whose aspect ratio comes from the given size, or else
 * from the first decoded image, or else is square. Pinch and drag gestures write scale and offset
 * state, and a graphics layer reads that state to transform the box. While zoomed, the box is
 * drawn above its siblings and reports its zoom state. The zoom animates back to 1x after release,
 * on system back, or when another image becomes the top zoom. A cached low-resolution image sits
 * under the full image.
 */
package com.galvetor.android.feature.post.components

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.util.lerp
import androidx.compose.ui.zIndex
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.galvetor.android.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Zoomable post image.
 * - Double tap: calls [onDoubleTap]
 * - Two-finger pinch: zooms around the centroid (live)
 * - One-finger drag: moves the image while zoomed
 *
 * Uses plain gestures and graphicsLayer.
 */
@Composable
fun ZoomablePostImage(
    fullUrl: String?,
    mediumUrl: String?,
    smallUrl: String?,
    width: Int,
    height: Int,
    onDoubleTap: () -> Unit,
    modifier: Modifier = Modifier,
    /** Zoom id of this image. The zoom resets when [topZoomId] differs from [zoomId] */
    zoomId: Int = 0,
    /** Id of the image currently zoomed on top; null resets nothing */
    topZoomId: Int? = null,
    /** Called when this image's zoomed state changes */
    onZoomActiveChange: (Boolean) -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Falls back to the small URL only when the medium URL is null, not when it is empty.
    val imageUrl = mediumUrl ?: smallUrl

    // Zero means the ratio is still unknown; the first AsyncImage to succeed fills it in.
    val intrinsicRatio = remember { mutableFloatStateOf(0f) }
    val scale = remember { mutableFloatStateOf(1f) }
    val offsetX = remember { mutableFloatStateOf(0f) }
    val offsetY = remember { mutableFloatStateOf(0f) }
    val resetJob = remember { mutableStateOf<Job?>(null) }

    // For example, 1080 by 1350 gives 0.8; a missing or zero dimension defers to the decoded
    // ratio.
    val aspect = if (width > 0 && height > 0) width.toFloat() / height.toFloat()
        else if (intrinsicRatio.floatValue > 0f) intrinsicRatio.floatValue
        else 1f
    // The small margin above 1 keeps float values left near 1 from counting as zoomed.
    val isZoomed = scale.floatValue > 1.001f

    // Cancels any running reset and animates back to 1x at the origin (after 1 s unless immediate)
    fun startReset(immediate: Boolean) {
        // Cancelling first keeps two resets from animating the same state at once.
        resetJob.value?.cancel()
        resetJob.value = scope.launch {
            if (!immediate) delay(1000L)
            // Captures the start values after the delay, so a pinch during the wait is the state
            // that gets animated away.
            val startScale = scale.floatValue
            val startX = offsetX.floatValue
            val startY = offsetY.floatValue
            animate(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec = tween(durationMillis = 300),
            ) { t, _ ->
                scale.floatValue = lerp(startScale, 1f, t)
                offsetX.floatValue = lerp(startX, 0f, t)
                offsetY.floatValue = lerp(startY, 0f, t)
            }
        }
    }

    // The system back button resets the zoom (enabled only while zoomed)
    BackHandler(enabled = isZoomed) {
        startReset(immediate = true)
    }
    // Reports zoom state changes
    LaunchedEffect(isZoomed) { onZoomActiveChange(isZoomed) }
    // Also resets when topZoomId moves to another image
    LaunchedEffect(topZoomId) {
        // Only an image whose id differs from the new top id and that is still scaled resets, so
        // the top image keeps its zoom.
        if (topZoomId != null && topZoomId != zoomId && scale.floatValue > 1f) {
            startReset(immediate = true)
        }
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(aspect)
            // 0 = normal (below), 1 = zoomed (drawn on top)
            .zIndex(if (isZoomed) 1f else 0f)
            .graphicsLayer {
                scaleX = scale.floatValue
                scaleY = scale.floatValue
                // With the origin at the top left, a content point x lands at scale * (x -
                // offset), so the offset is the content coordinate shown at the left edge.
                translationX = -offsetX.floatValue * scale.floatValue
                translationY = -offsetY.floatValue * scale.floatValue
                transformOrigin = TransformOrigin(0f, 0f)
            }
            .background(Color.Black)
            // Pinch/drag
            .pointerInput(Unit) {
                awaitEachGesture {
                    // Not requiring an unconsumed down lets the gesture start even if another
                    // handler already consumed the touch.
                    awaitFirstDown(requireUnconsumed = false)
                    // A new gesture cancels any pending automatic reset
                    resetJob.value?.cancel()
                    var pointers = awaitPointerEvent()
                    while (true) {
                        val pressed = pointers.changes.count { it.pressed }
                        if (pressed >= 2) {
                            val zoom = pointers.calculateZoom()
                            val centroid = pointers.calculateCentroid(useCurrent = true)
                            val pan = pointers.calculatePan()
                            val oldS = scale.floatValue
                            // Limits the zoom to between 1x and 8x; reaching 1x snaps the offsets
                            // back to zero.
                            val newS = (zoom * oldS).coerceIn(1f, 8f)
                            if (newS <= 1f) {
                                scale.floatValue = 1f
                                offsetX.floatValue = 0f
                                offsetY.floatValue = 0f
                            } else {
                                val ratio = newS / oldS
                                // anchor pinning: adjusts the offset so the point under the centroid stays put
                                offsetX.floatValue =
                                    (centroid.x - (centroid.x - offsetX.floatValue) / ratio) - pan.x
                                offsetY.floatValue =
                                    (centroid.y - (centroid.y - offsetY.floatValue) / ratio) - pan.y
                                scale.floatValue = newS
                            }
                            // Consuming the changes lets other handlers that check consumption,
                            // such as scrolling parents, ignore this pinch.
                            pointers.changes.forEach { it.consume() }
                        } else if (pressed == 1 && scale.floatValue > 1f) {
                            val pan = pointers.calculatePan()
                            offsetX.floatValue -= pan.x
                            offsetY.floatValue -= pan.y
                            pointers.changes.forEach { it.consume() }
                        }
                        // The loop runs until every pointer is lifted, so the reset check below
                        // sees the final scale.
                        if (pointers.changes.any { it.pressed }) {
                            pointers = awaitPointerEvent()
                        } else {
                            break
                        }
                    }
                    // After release, returns to normal size 1 s later
                    if (scale.floatValue > 1f) {
                        // The delayed reset can be cancelled by the next touch, which starts a new
                        // gesture.
                        startReset(immediate = false)
                    }
                }
            }
            // Double tap: onDoubleTap callback
            .pointerInput(Unit) {
                // Double tap uses its own detector and never changes the zoom itself.
                detectTapGestures(
                    onDoubleTap = { onDoubleTap() },
                )
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // Two stacked AsyncImages: the low-resolution one shows first and the full one covers it once loaded.
        if (!imageUrl.isNullOrEmpty()) {
            val request = ImageRequest.Builder(context)
                .data(imageUrl)
                .networkCachePolicy(CachePolicy.DISABLED)
                .build()
            AsyncImage(
                model = request,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.matchParentSize(),
                onSuccess = { s ->
                    if (intrinsicRatio.floatValue <= 0f) {
                        val sz = s.painter.intrinsicSize
                        // A painter can report an unspecified or zero size, and dividing by it
                        // would give a bad aspect.
                        if (sz != Size.Unspecified && sz.width > 0 && sz.height > 0) {
                            intrinsicRatio.floatValue = sz.width / sz.height
                        }
                    }
                },
            )
        }
        // The full image crossfades in over the cached layer because it is drawn after it in the
        // same box.
        val hiRequest = ImageRequest.Builder(context)
            .data(fullUrl)
            .crossfade(true)
            .build()
        AsyncImage(
            model = hiRequest,
            contentDescription = stringResource(R.string.cd_post_image),
            contentScale = ContentScale.Crop,
            modifier = Modifier.matchParentSize(),
            onSuccess = { s ->
                if (intrinsicRatio.floatValue <= 0f) {
                    val sz = s.painter.intrinsicSize
                    if (sz != Size.Unspecified && sz.width > 0 && sz.height > 0) {
                        intrinsicRatio.floatValue = sz.width / sz.height
                    }
                }
            },
        )
    }
}
