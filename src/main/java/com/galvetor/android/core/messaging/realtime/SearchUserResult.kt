package com.galvetor.android.core.messaging.realtime

/**
 * Результат поиска пользователей.
 */
data class SearchUserResult(
    val login: String,
    val displayName: String,
    val avatarMediumUrl: String
)
