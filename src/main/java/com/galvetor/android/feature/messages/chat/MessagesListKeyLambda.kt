/*
 * Turns a per-message key function into an index-based one, reading each message from the given
 * list.
 */
package com.galvetor.android.feature.messages.chat

import com.galvetor.android.core.messaging.realtime.ChatMessage

private class MessagesListKeyLambda(
    private val key: (ChatMessage) -> Any,
    private val items: List<ChatMessage>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
