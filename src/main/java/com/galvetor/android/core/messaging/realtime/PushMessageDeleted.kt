/*
 * Identifies a deleted message by its message id and private chat id.
 */
package com.galvetor.android.core.messaging.realtime

data class PushMessageDeleted(
    val message_id: Long = 0L,
    val private_chat_id: Int = 0,
)
