package com.galvetor.android.feature.notifications.list

/**
 * Fields after text all have defaults, so plain notifications can omit them.
 */
data class NotificationUi(
    val imageUrl: String?,
    val title: String?,
    val profileLogin: String?,
    val text: String,
    val showsReaction: Boolean = false,
    val reactionCode: String? = null,
    val reactionLogin: String? = null,
    val relatedImageId: Int? = null,
    val relatedImageThumbUrl: String? = null,
)
