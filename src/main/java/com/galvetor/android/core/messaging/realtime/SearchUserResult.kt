package com.galvetor.android.core.messaging.realtime

/**
 * One result of the user search.
 */
data class SearchUserResult(
    val login: String,
    val displayName: String,
    val avatarMediumUrl: String
)
