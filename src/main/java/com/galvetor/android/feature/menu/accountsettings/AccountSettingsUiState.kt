/*
 * Immutable snapshot of the account settings screen: login input and its check, notification
 * toggles, loading flag and session list.
 */
package com.galvetor.android.feature.menu.accountsettings

data class AccountSettingsUiState(
    val loginText: String = "",
    val loginCheck: LoginCheck = LoginCheck.None,
    val loginAvailable: Boolean = false,
    val confirmEnabled: Boolean = true,
    val toggles: SettingsToggles = SettingsToggles(),
    val saveEnabled: Boolean = true,
    val loading: Boolean = false,
    val sessions: List<SessionUi> = emptyList(),
)
