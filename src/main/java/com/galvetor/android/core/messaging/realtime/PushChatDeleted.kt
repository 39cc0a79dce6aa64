/*
 * Carries the id of a deleted private chat, defaulting to zero.
 */
package com.galvetor.android.core.messaging.realtime

data class PushChatDeleted(
    val private_chat_id: Int = 0,
)
