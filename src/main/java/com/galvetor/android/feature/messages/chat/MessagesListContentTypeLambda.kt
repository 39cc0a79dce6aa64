/*
 * Adapts a per-message content-type function into one that takes a list index.
 */
package com.galvetor.android.feature.messages.chat

import com.galvetor.android.core.messaging.realtime.ChatMessage

private class MessagesListContentTypeLambda(
    private val contentType: (ChatMessage) -> Any?,
    private val items: List<ChatMessage>
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
