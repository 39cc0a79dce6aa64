/*
 * Encodes a string into a QR module matrix with ZXing at error-correction level H and draws the
 * dark modules as one Compose Path filled with a diagonal brand gradient. A module's corner is
 * rounded only when neither orthogonal neighbour sharing that corner is dark, so runs of modules
 * merge into continuous shapes. With an avatar URL, a central 7×7 block of modules is left out of
 * the path and a white box holding a circle-cropped image covers the centre. The matrix is cached
 * per data string, and if encoding throws, the Box stays empty.
 */
package com.galvetor.android.feature.profile.qr

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.ContentScale

import coil.compose.AsyncImage

import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.ByteMatrix
import com.google.zxing.qrcode.encoder.Encoder
import com.galvetor.android.core.designsystem.theme.GalveTorGradients

/** Rounded-square brand QR renderer with error-correction H and an optional avatar punched out of the center. */
@Composable
fun ProfileQrCode(data: String, avatarUrl: String?, modifier: Modifier = Modifier) {
    // Re-encodes only when data changes; runCatching turns any encoder exception into null.
    val matrix = remember(data) { runCatching { encodeQrMatrix(data) }.getOrNull() }
    Box(modifier, contentAlignment = Alignment.Center) {
        matrix ?: return@Box
        val n = matrix.width
        // Adds the quiet zone on both sides, so a 25-module matrix gives 29 cells across.
        val total = n + 2 * QR_MARGIN
        // Positions outside the matrix count as empty, which rounds the outer corners of edge
        // modules. For n = 25 the centre index is 12, so with an avatar, modules with x and y both
        // in 9..15 are skipped.
        val isModule = { x: Int, y: Int ->
            x in 0..<n && y in 0..<n && matrix[x, y].toInt() == 1 &&
                (avatarUrl.isNullOrEmpty() ||
                    kotlin.math.abs(y - (n - 1) / 2) > QR_CENTER_CLEAR ||
                    kotlin.math.abs(x - (n - 1) / 2) > QR_CENTER_CLEAR)
        }

        Canvas(Modifier.fillMaxSize()) {
            // Uses the smaller side so the square grid fits, drawn from the canvas's top-left.
            val cell = size.minDimension / total
            val r = cell * 0.5f // half-cell corner radius on exposed corners
            val path = Path()
            for (y in 0..<n) for (x in 0..<n) {
                if (!isModule(x, y)) continue
                val px = (x + QR_MARGIN) * cell
                val py = (y + QR_MARGIN) * cell
                // Corner radii are passed in top-left, top-right, bottom-right, bottom-left order.
                // Each corner checks the two neighbours touching it, so the top-left corner checks
                // the modules above and to the left.
                appendCell(
                    path,
                    px,
                    py,
                    cell,
                    if (isModule(x, y - 1) || isModule(x - 1, y)) 0f else r,
                    if (isModule(x, y - 1) || isModule(x + 1, y)) 0f else r,
                    if (isModule(x, y + 1) || isModule(x + 1, y)) 0f else r,
                    if (isModule(x, y + 1) || isModule(x - 1, y)) 0f else r
                )
            }
            drawPath(path, brush = Brush.linearGradient(*GalveTorGradients.brandStops, start = Offset.Zero, end = Offset(size.width, size.height)))
        }

        if (!avatarUrl.isNullOrEmpty()) {
            // The fraction 7/total (7/29 ≈ 0.24 for n = 25) makes the white box as wide as the
            // cleared module block.
            Box(Modifier.fillMaxSize(QR_AVATAR_CELLS / total).background(Color.White), contentAlignment = Alignment.Center) {
                AsyncImage(
                    model = avatarUrl,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize().clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
            }
        }
    }
}

/** Adds one cell to the continuous outline, with independently roundable corner radii. */
private fun appendCell(path: Path, x: Float, y: Float, s: Float, tl: Float, tr: Float, br: Float, bl: Float) {
    // Each cell is its own closed clockwise subpath, so overlapping neighbours fill as one shape
    // under the default non-zero rule.
    path.moveTo(x + tl, y)
    path.lineTo(x + s - tr, y)
    if (tr > 0f) path.quadraticTo(x + s, y, x + s, y + tr)
    path.lineTo(x + s, y + s - br)
    if (br > 0f) path.quadraticTo(x + s, y + s, x + s - br, y + s)
    path.lineTo(x + bl, y + s)
    if (bl > 0f) path.quadraticTo(x, y + s, x, y + s - bl)
    path.lineTo(x, y + tl)
    if (tl > 0f) path.quadraticTo(x, y, x + tl, y)
    path.close()
}

private fun encodeQrMatrix(data: String): ByteMatrix =
    Encoder
        .encode(data, ErrorCorrectionLevel.H, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
        .matrix ?: error("QR matrix is null")

private const val QR_MARGIN = 2
private const val QR_CENTER_CLEAR = 3 // 7×7 modules cleared for the (white-backed) avatar
/**
 * Equals the 2 × QR_CENTER_CLEAR + 1 cleared span.
 */
private const val QR_AVATAR_CELLS = 7f
