/*
 * Immutable value holding one post's fields for display; reaction counts stay an untyped Gson
 * JsonObject, and view count is kept as text rather than a number.
 */
package com.galvetor.android.feature.post.data

import com.google.gson.JsonObject

data class PostData(
    val descriptionRaw: String?,
    val userLogin: String?,
    val avatarUrl: String?,
    val photoUrl: String?,
    val mediumPhotoUrl: String?,
    val smallPhotoUrl: String?,
    val postWidth: Int,
    val postHeight: Int,
    val publishedAt: String,
    val viewCount: String,
    val reactionCounts: JsonObject?,
    val userReaction: String?,
    val postStatus: String?,
    val isSaved: Boolean,
)
