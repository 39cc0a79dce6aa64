/*
 * Immutable accounts screen state, defaulting to no cards and all three flags false.
 */
package com.galvetor.android.feature.menu.accounts

data class AccountsUiState(
    val accounts: List<AccountCardUi> = emptyList(),
    val isValidatingAccounts: Boolean = false,
    val addSheetVisible: Boolean = false,
    val addLoading: Boolean = false,
)
