package com.galvetor.android.core.designsystem.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.request.ImageRequest

/**
 * PNG asset from backend reaction catalog codes like `heart.fill` or `eye.fill`, loaded with Coil.
 */
private val EMOJI_STORAGE_BASE_URL: String
    // The JVM system property galvetor.server, when set, replaces the media host.
    get() = System.getProperty("galvetor.server")?.let { "${it}storage/emoji/" } ?: "https://media.example/storage/emoji/"

/** Resolve a reaction-catalog code (`heart.fill`) into the asset URL (`heart_fill.png`). */
internal fun reactionEmojiUrl(code: String): String {
    // Lowercasing and replacing every dot means `Heart.Fill` and `heart.fill` both resolve to
    // `heart_fill.png`.
    val sanitized = code.lowercase().replace(".", "_")
    return "$EMOJI_STORAGE_BASE_URL$sanitized.png"
}

@Composable
internal fun ReactionEmoji(
    code: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    colorFilter: ColorFilter? = null,
) {
    val context = LocalContext.current
    // ContentScale.Fit keeps the PNG's aspect ratio inside the caller's bounds, and a null
    // colorFilter draws its own colours.
    AsyncImage(
        model = ImageRequest.Builder(context)
            .data(reactionEmojiUrl(code))
            .crossfade(true)
            .build(),
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = ContentScale.Fit,
        colorFilter = colorFilter,
    )
}
