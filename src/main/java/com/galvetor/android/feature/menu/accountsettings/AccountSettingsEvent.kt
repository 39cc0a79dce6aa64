/*
 * Closed set of five account settings outcomes, so an exhaustive when needs no else; only
 * ServerError carries data, its text.
 */
package com.galvetor.android.feature.menu.accountsettings

sealed interface AccountSettingsEvent {
    data object SettingsSaved : AccountSettingsEvent

    data object SessionRevoked : AccountSettingsEvent

    data object LoginChanged : AccountSettingsEvent

    data class ServerError(val text: String) : AccountSettingsEvent

    data object ProcessDataError : AccountSettingsEvent
}
