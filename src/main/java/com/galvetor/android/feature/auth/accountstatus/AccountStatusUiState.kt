package com.galvetor.android.feature.auth.accountstatus

/**
 * Both defaults mean nothing has been loaded yet and there is no status.
 */
data class AccountStatusUiState(
    val loading: Boolean = false,
    val status: String? = null,
)
