/*
 * Holds the loading flag and an optional account status string.
 */
package com.galvetor.android.feature.auth.accountstatus

data class AccountStatusUiState(
    val isLoading: Boolean = false,
    val accountStatus: String? = null,
)
