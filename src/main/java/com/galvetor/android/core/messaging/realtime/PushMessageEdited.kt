/*
 * Carries an edited message's id, chat id, replacement text and edit time.
 */
package com.galvetor.android.core.messaging.realtime

data class PushMessageEdited(
    val message_id: Long = 0L,
    val private_chat_id: Int = 0,
    val new_text: String = "",
    val edited_at: String = "",
)
