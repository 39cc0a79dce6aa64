package com.galvetor.android.core.designsystem.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Brand gradient stops.
 *
 * Pass [brandStops] directly into `Brush.linearGradient(...)` via `*brandStops`
 * or use one of the convenience builders below.
 */
object GalveTorGradients {
    /** Five-stop brand gradient: yellow → orange → pink → purple → blue. */
    val brandStops: Array<Pair<Float, Color>> = arrayOf(
        0.00f to Color(0xFFFEDA75),
        0.22f to Color(0xFFFA7E1E),
        0.50f to Color(0xFFD62976),
        0.75f to Color(0xFF962FBF),
        1.00f to Color(0xFF4F5BD5),
    )

    /** Two-stop pill: pink → purple. */
    val pillStops: Array<Pair<Float, Color>> = arrayOf(
        0.00f to Color(0xFFD62976),
        1.00f to Color(0xFF962FBF),
    )

    /** Warm three-stop: yellow → orange → pink. */
    val warmStops: Array<Pair<Float, Color>> = arrayOf(
        0.00f to Color(0xFFFEDA75),
        0.50f to Color(0xFFFA7E1E),
        1.00f to Color(0xFFD62976),
    )

    /** Cool two-stop: blue → purple. */
    val coolStops: Array<Pair<Float, Color>> = arrayOf(
        0.00f to Color(0xFF4F5BD5),
        1.00f to Color(0xFF962FBF),
    )

    /**
     * Each call returns a new Brush. With default offsets the gradient runs from the top-left
     * corner to the bottom-right of the drawn bounds.
     */
    fun brand(): Brush = Brush.linearGradient(*brandStops)
    /**
     * Stops are read at call time, so changing an entry of these arrays changes brushes built
     * afterwards. Offsets must stay ascending within 0 to 1.
     */
    fun pill(): Brush = Brush.linearGradient(*pillStops)
    fun warm(): Brush = Brush.linearGradient(*warmStops)
    fun cool(): Brush = Brush.linearGradient(*coolStops)
}
