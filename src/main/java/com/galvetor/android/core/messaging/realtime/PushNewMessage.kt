/*
 * Carries a new chat message with its sender's login, name, avatar URL and send time.
 */
package com.galvetor.android.core.messaging.realtime

/**
 * Only reply_to_message_id defaults to null; the other fields default to zero or empty.
 */
data class PushNewMessage(
    val message_id: Long = 0L,
    val private_chat_id: Int = 0,
    val sender_login: String = "",
    val sender_name: String = "",
    val sender_avatar_medium_url: String = "",
    val text: String = "",
    val reply_to_message_id: Long? = null,
    val sent_at: String = "",
)
