/*
 * Holds the data a post detail screen shows, with a default for every field, so a state can be
 * built before any data loads.
 */
package com.galvetor.android.feature.post.detail

import androidx.compose.ui.text.AnnotatedString

/**
 * Being a data class, changes go through copy(), and equality compares every field, so any changed
 * value gives an unequal state.
 */
data class PostDetailState(
    val descriptionRaw: String? = null,
    val description: AnnotatedString = AnnotatedString(""),
    val userLogin: String = "",
    val avatarUrl: String? = null,
    val photoUrl: String? = null,
    val mediumPhotoUrl: String? = null,
    val smallPhotoUrl: String? = null,
    val postWidth: Int = 0,
    val postHeight: Int = 0,
    val publishedAt: String = "",
    val viewCount: String = "",
    val topReactions: List<String> = emptyList(),
    val userReaction: String? = null,
    val isOwner: Boolean = false,
    val isArchived: Boolean = false,
    val isSaved: Boolean = false,
)
