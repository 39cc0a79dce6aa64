package com.galvetor.android.feature.notifications.list

/**
 * Fields after message all have defaults, so plain notifications can omit them.
 */
data class NotificationUi(
    val avatarUrl: String?,
    val loginText: String?,
    val clickLogin: String?,
    val message: String,
    val isReaction: Boolean = false,
    val reactionCode: String? = null,
    val reactionLogin: String? = null,
    val postId: Int? = null,
    val photoUrl: String? = null,
)
