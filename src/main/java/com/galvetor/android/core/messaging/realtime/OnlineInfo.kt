/*
 * Holds one login's online state, visibility flag and nullable last-seen texts.
 */
package com.galvetor.android.core.messaging.realtime

data class OnlineInfo(
    val login: String,
    val isOnline: Boolean,
    val showOnlineStatus: Boolean,
    val lastOnline: String?,
    val lastOnlineApprox: String?,
)
