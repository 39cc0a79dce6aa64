/*
 * Shows a bottom sheet with a QR code for the user's profile link, and shares a rendered PNG of
 * the same code. The composable passes the link and avatar URL to ProfileQrCode for display. Its
 * share button starts shareQr in the composition's coroutine scope. shareQr optionally loads the
 * avatar with Coil, then draws the image off the main thread with renderQrBitmap, writes it to the
 * cache directory and offers it through a FileProvider URI in a chooser. renderQrBitmap gathers
 * every module into one path built by appendCell, fills it with the brand gradient, then draws the
 * avatar over a cleared centre and the handle below.
 */
package com.galvetor.android.feature.profile.qr

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder
import com.galvetor.android.R
import com.galvetor.android.core.designsystem.components.MmPrimaryButton
import com.galvetor.android.core.designsystem.components.MmSecondaryButton
import com.galvetor.android.core.designsystem.theme.GalveTorGradients
import com.galvetor.android.core.designsystem.theme.GalveTorTheme
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ProfileQrSheet(
    login: String,
    avatarUrl: String?,
    onDismiss: () -> Unit,
) {
    val colors = GalveTorTheme.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The same string is drawn in the sheet and encoded into the shared image, so the two always
    // match.
    val qrUrl = "https://profiles.example/$login"

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = colors.surfaceElevated,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, end = 24.dp, bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                stringResource(R.string.profile_qr_title),
                color = colors.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(20.dp))

            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color.White)
                    .padding(14.dp),
            ) {
                ProfileQrCode(qrUrl, avatarUrl, Modifier.size(240.dp))
            }
            Spacer(Modifier.height(16.dp))

            Text(
                "@$login",
                style = TextStyle(
                    brush = GalveTorGradients.brand(),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
            Spacer(Modifier.height(20.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                MmSecondaryButton(
                    text = stringResource(R.string.profile_qr_close),
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                )
                val shareLabel = stringResource(R.string.profile_qr_share)
                // Keyed on every value the lambda captures, so a new lambda is built only when one
                // of them changes. Each tap starts a separate coroutine.
                val onShare: () -> Unit = remember(scope, context, login, qrUrl, avatarUrl) {
                    {
                        scope.launch { shareQr(context, login, qrUrl, avatarUrl) }
                    }
                }
                MmPrimaryButton(
                    text = shareLabel,
                    onClick = onShare,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

private suspend fun loadBitmap(context: Context, url: String): Bitmap? {
    // allowHardware(false) asks for a software bitmap, because renderQrBitmap draws the avatar
    // onto a software Canvas, which cannot read hardware bitmaps.
    val request = ImageRequest.Builder(context)
        .data(url)
        .allowHardware(false)
        .build()
    val loader = Coil.imageLoader(context)
    // Any result that is not a success gives null, and so does a drawable that is not a
    // BitmapDrawable. The caller then renders without an avatar.
    val result = loader.execute(request) as? SuccessResult ?: return null
    return (result.drawable as? BitmapDrawable)?.bitmap
}

private suspend fun shareQr(context: Context, login: String, qrUrl: String, avatarUrl: String?) {
    // Any exception thrown while loading, encoding, writing, resolving the URI or starting the
    // activity is caught here, so a failed share simply does nothing.
    runCatching {
        // A null or empty URL skips the network load. A null avatar also keeps the centre modules
        // in the rendered code.
        val avatar = avatarUrl?.takeIf { it.isNotEmpty() }?.let { loadBitmap(context, it) }
        val bitmap = withContext(Dispatchers.Default) { renderQrBitmap(qrUrl, login, avatar) }
        // The name depends only on the login, so sharing again for the same login overwrites the
        // earlier file.
        val file = File(context.cacheDir, "qr_$login.png")
        withContext(Dispatchers.IO) {
            file.outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
        }
        // getUriForFile throws if no provider with this authority covers the cache directory;
        // runCatching absorbs that exception.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the app the user picks read the content URI without any storage permission of
            // its own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(send, null))
    }
}

// Brand gradient stops used for the QR modules and the username.
private val BRAND_COLORS = intArrayOf(
    0xFFFEDA75.toInt(), 0xFFFA7E1E.toInt(), 0xFFD62976.toInt(), 0xFF962FBF.toInt(), 0xFF4F5BD5.toInt(),
)
/**
 * Paired by index with BRAND_COLORS, so both arrays must have the same length, and the positions
 * must rise from 0 to 1.
 */
private val BRAND_POSITIONS = floatArrayOf(0f, 0.22f, 0.50f, 0.75f, 1f)
/**
 * Quiet-zone width in modules on each side. It is also added to each module's index when placing
 * it.
 */
private const val SHARE_MARGIN = 2
/**
 * Half-width in modules of the centre square cleared for the avatar. A value of 3 clears a 7 by 7
 * block.
 */
private const val SHARE_CENTER_CLEAR = 3

private fun renderQrBitmap(
    payload: String,
    login: String,
    avatar: Bitmap?,
): Bitmap {
    // Level H carries the most redundancy, which is what lets the code still scan with its centre
    // modules removed.
    val qr = Encoder.encode(
        payload,
        ErrorCorrectionLevel.H,
        mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"),
    ).matrix ?: error("QR matrix is null")
    // Worked example for a 25-module code: quiet is 48, qrSide is 25*24+96 = 696, qrEnd is 768,
    // and the bitmap is 840 by 908.
    val size = qr.width
    val cell = 24
    val quiet = SHARE_MARGIN * cell
    val qrSide = size * cell + quiet * 2
    val pad = 72

    val qrEnd = pad + qrSide
    val width = qrSide + pad * 2
    val height = qrSide + pad * 2 + 68
    val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    canvas.drawColor(android.graphics.Color.WHITE)

    // QR sizes are odd, so this is the exact middle module, for example 12 of 0..24. With an
    // avatar, rows and columns 9..15 are then cleared.
    val center = (size - 1) / 2
    val hasAvatar = avatar != null
    fun isModule(r: Int, c: Int): Boolean {
        if (r !in 0 until size || c !in 0 until size) return false
        // BitMatrix.get takes x then y, so the column comes first.
        if (qr.get(c, r).toInt() != 1) return false
        if (hasAvatar && abs(r - center) <= SHARE_CENTER_CLEAR && abs(c - center) <= SHARE_CENTER_CLEAR) return false
        return true
    }

    // All modules go into one path; a corner is rounded where neither neighbour along its two edges is a module.
    val path = Path()
    for (row in 0 until size) {
        for (col in 0 until size) {
            if (!isModule(row, col)) continue
            val x = (pad + (col + SHARE_MARGIN) * cell).toFloat()
            val y = (pad + (row + SHARE_MARGIN) * cell).toFloat()
            // A radius of 12 is half the 24-pixel cell, so a module with no neighbours on any side
            // becomes a rounded blob. Neighbours outside the grid count as empty because isModule
            // checks bounds first.
            val tl = if (!isModule(row - 1, col) && !isModule(row, col - 1)) 12f else 0f
            val tr = if (!isModule(row - 1, col) && !isModule(row, col + 1)) 12f else 0f
            val br = if (!isModule(row + 1, col) && !isModule(row, col + 1)) 12f else 0f
            val bl = if (!isModule(row + 1, col) && !isModule(row, col - 1)) 12f else 0f
            appendCell(path, x, y, cell.toFloat(), tl, tr, br, bl)
        }
    }
    val moduleFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // The gradient runs diagonally across the whole square including the quiet zone, so each
        // colour's position does not depend on where the modules fall.
        shader = LinearGradient(
            pad.toFloat(), pad.toFloat(), qrEnd.toFloat(), qrEnd.toFloat(),
            BRAND_COLORS, BRAND_POSITIONS, Shader.TileMode.CLAMP,
        )
    }
    canvas.drawPath(path, moduleFill)

    if (avatar != null) {
        // The code square starts at (pad, pad), so cx works for both axes. In the example it is
        // 72+348 = 420, which is the centre of module 12 at 72+(12+2)*24+12.
        val cx = pad + qrSide / 2f
        // Covers the cleared centre of the code.
        val avatarHalf = (SHARE_CENTER_CLEAR * 2 + 1) * cell / 2f
        val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.WHITE }
        // The white square stays visible at the corners outside the circular clip, which keeps a
        // clean border around the avatar.
        canvas.drawRect(cx - avatarHalf, cx - avatarHalf, cx + avatarHalf, cx + avatarHalf, cardPaint)
        // Saving here and restoring below stops the circular clip from cutting off the handle
        // drawn afterwards.
        canvas.save()
        val clip = Path().apply { addCircle(cx, cx, avatarHalf, Path.Direction.CW) }
        canvas.clipPath(clip)
        // The whole source image is scaled into the square destination, so an avatar that is not
        // square gets stretched.
        canvas.drawBitmap(
            avatar,
            Rect(0, 0, avatar.width, avatar.height),
            RectF(cx - avatarHalf, cx - avatarHalf, cx + avatarHalf, cx + avatarHalf),
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
        )
        canvas.restore()
    }

    val text = "@$login"
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 52f
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }
    val textWidth = textPaint.measureText(text)
    // In the example the baseline is 768+70+18 = 856, which leaves room above the 908-pixel bottom
    // edge. The gradient spans 28 pixels either side of textY.
    val textY = qrEnd + 70f
    val textX = width / 2f
    // The gradient bounds follow the measured width around the centred x, so the full colour range
    // always spans the handle, whatever its length.
    textPaint.shader = LinearGradient(
        textX - textWidth / 2f, textY - 28f,
        textX + textWidth / 2f, textY + 28f,
        BRAND_COLORS, BRAND_POSITIONS, Shader.TileMode.CLAMP,
    )
    canvas.drawText(text, textX, textY + 18f, textPaint)
    return bmp
}

// Appends one module square; each corner with a positive radius is rounded.
private fun appendCell(
    p: Path,
    left: Float,
    top: Float,
    cell: Float,
    tl: Float,
    tr: Float,
    br: Float,
    bl: Float,
) {
    // Each cell is traced clockwise, starting just past the top-left radius. A rounded corner is a
    // quadratic curve whose control point is the sharp corner. With a zero radius, the straight
    // line simply reaches that corner.
    val right = left + cell
    val bottom = top + cell
    p.moveTo(left + tl, top)
    p.lineTo(right - tr, top)
    if (tr > 0f) p.quadTo(right, top, right, top + tr)
    p.lineTo(right, bottom - br)
    if (br > 0f) p.quadTo(right, bottom, right - br, bottom)
    p.lineTo(left + bl, bottom)
    if (bl > 0f) p.quadTo(left, bottom, left, bottom - bl)
    p.lineTo(left, top + tl)
    if (tl > 0f) p.quadTo(left, top, left + tl, top)
    p.close()
}
