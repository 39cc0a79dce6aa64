package com.galvetor.android.core.messaging.realtime

/**
 * Payload of the UserUnblocked push.
 */
data class PushUserUnblocked(
    val unblocker_login: String = "",
    val unblocked_login: String = "",
    val is_still_blocked: Boolean = false,
    val is_blocked_by_me: Boolean = false,
    val is_blocked_by_interlocutor: Boolean = false
)
