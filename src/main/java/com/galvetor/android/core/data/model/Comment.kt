/*
 * Holds one comment with its author's ids, names, optional photo and publish time.
 */
package com.galvetor.android.core.data.model

data class Comment(
    val commentId: Int,
    val userId: Int,
    val userLogin: String,
    val displayName: String,
    val mediumPhotoUrl: String?,
    val text: String,
    val publishedAt: String
)
