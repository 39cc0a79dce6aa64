package com.galvetor.android.feature.menu.accounts

/**
 * Defaults give an empty, idle screen with the add sheet closed.
 */
data class AccountsUiState(
    val accounts: List<AccountCardUi> = emptyList(),
    val isValidating: Boolean = false,
    val showAddSheet: Boolean = false,
    val addLoading: Boolean = false,
)
