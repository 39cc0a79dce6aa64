/*
 * Describes a block between two logins and which side blocks which.
 */
package com.galvetor.android.core.messaging.realtime

/**
 * Every flag defaults to false, and both logins default to empty.
 */
data class PushUserBlocked(
    val blocker_login: String = "",
    val blocked_login: String = "",
    val is_mutual: Boolean = false,
    val is_blocked_by_me: Boolean = false,
    val is_blocked_by_interlocutor: Boolean = false,
)
