/*
 * Sealed set of three events: a toast carrying text and a long flag, going back, or opening
 * profile reset.
 */
package com.galvetor.android.feature.profile.settings

sealed interface ProfileSettingsEvent {
    data class Toast(val text: String, val long: Boolean) : ProfileSettingsEvent
    data object Back : ProfileSettingsEvent
    data object GoToProfileReset : ProfileSettingsEvent
}
