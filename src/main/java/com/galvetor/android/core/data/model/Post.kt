/*
 * Holds one post with its author, optional description, three photo URL sizes and publish date.
 */
package com.galvetor.android.core.data.model

/**
 * The last four properties are mutable and default to null or zero.
 */
data class Post(
    val postId: Int,
    val userId: Int,
    val userName: String?,
    val userMediumAvatarUrl: String?,
    val description: String?,
    val smallPhotoUrl: String?,
    val mediumPhotoUrl: String?,
    val fullPhotoUrl: String?,
    val datePublished: String,
    var cachedFilePath: String? = null,
    var post_width: Int = 0,
    var post_height: Int = 0,
    var userReaction: String? = null
)
