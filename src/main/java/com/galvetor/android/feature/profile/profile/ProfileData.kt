/*
 * Profile fields for display, with counts kept as strings and an avatar URL that may be null.
 */
package com.galvetor.android.feature.profile.profile

data class ProfileData(
    val login: String,
    val displayName: String,
    val profession: String,
    val description: String,
    val avatarUrl: String?,
    val postsCount: String,
    val followersCount: String,
    val followingCount: String,
    val isFollowing: Boolean,
)
