/*
 * Immutable snapshot of one profile screen, with the counts held as display strings; after each
 * successful profile load, ProfileViewModel replaces the whole object rather than copying fields.
 */
package com.galvetor.android.feature.profile.profile

import androidx.compose.ui.text.AnnotatedString

data class ProfileUiState(
    val login: String = "",
    val displayName: String = "",
    val profession: String = "",
    val descriptionRaw: String = "",
    val description: AnnotatedString = AnnotatedString(""),
    val avatarUrl: String? = null,
    val postsCount: String = "0",
    val followersCount: String = "0",
    val followingCount: String = "0",
    val isOwnProfile: Boolean = true,
    val isFollowing: Boolean = false,
)
