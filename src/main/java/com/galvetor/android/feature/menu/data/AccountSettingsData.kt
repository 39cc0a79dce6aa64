/*
 * Bundles the settings toggles with the list of sessions into one immutable value.
 */
package com.galvetor.android.feature.menu.data

import com.galvetor.android.feature.menu.accountsettings.SessionUi
import com.galvetor.android.feature.menu.accountsettings.SettingsToggles

data class AccountSettingsData(
    val toggles: SettingsToggles,
    val sessions: List<SessionUi>,
)
