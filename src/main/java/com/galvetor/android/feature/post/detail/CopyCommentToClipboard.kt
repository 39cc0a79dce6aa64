/*
 * Puts a comment's text on the clipboard as a plain-text clip; it suspends, so callers need a
 * coroutine.
 */
package com.galvetor.android.feature.post.detail

import android.content.ClipData
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import com.galvetor.android.core.data.model.Comment

suspend fun Clipboard.copyCommentToClipboard(comment: Comment) {
    val clipEntry = ClipEntry(
        ClipData.newPlainText("comment", comment.text)
    )
    setClipEntry(clipEntry)
}
