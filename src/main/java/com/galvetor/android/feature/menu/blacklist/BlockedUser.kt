package com.galvetor.android.feature.menu.blacklist

/**
 * UI model of one blacklist entry.
 * @param isBlocked block state (true = blocked; set to false after a successful unblock).
 */
data class BlockedUser(
    val blockId: Int,
    val userId: Int,
    val login: String,
    val displayName: String,
    val avatarUrl: String?,
    val isBlocked: Boolean = true,
)
