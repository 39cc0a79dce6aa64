/*
 * Copies a chat message's text to the given Compose clipboard as a plain-text clip labelled
 * "message".
 */
package com.galvetor.android.feature.messages.chat

import android.content.ClipData
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import com.galvetor.android.core.messaging.realtime.ChatMessage

internal suspend fun copyMessageToClipboard(
    clipboard: Clipboard,
    message: ChatMessage
) {
    val clipEntry = ClipEntry(
        ClipData.newPlainText("message", message.text)
    )
    // Suspends until the clipboard accepts the entry.
    clipboard.setClipEntry(clipEntry)
}
