package com.galvetor.android.core.messaging.realtime

/** One message of the open chat; unconfirmed own messages carry a negative temporary id. */
data class ChatMessage(
    val messageId: Long,
    val senderLogin: String,
    val text: String,
    val replyToMessageId: Long?,
    val sentAt: String,
    val editedAt: String?,
    val isOwn: Boolean = false,
    val status: MessageStatus = MessageStatus.Sent,
)
