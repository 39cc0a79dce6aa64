/*
 * Turns each AccountSettingsEvent into a short toast: fixed events map to string resources, and
 * ServerError shows its own text. The route's LaunchedEffect calls emit once for each event, so
 * toasts follow the order in which events are emitted.
 */
package com.galvetor.android.feature.menu.accountsettings

import android.content.Context
import android.widget.Toast
import com.galvetor.android.R
import kotlinx.coroutines.flow.FlowCollector

internal class EventCollector(
    private val context: Context,
) : FlowCollector<AccountSettingsEvent> {
    override suspend fun emit(value: AccountSettingsEvent) {
        val message = when (value) {
            AccountSettingsEvent.LoginChanged -> context.getString(R.string.acc_login_changed)
            AccountSettingsEvent.SettingsSaved -> context.getString(R.string.acc_settings_saved)
            AccountSettingsEvent.SessionRevoked -> context.getString(R.string.acc_session_revoked)
            AccountSettingsEvent.ProcessDataError -> context.getString(R.string.error_process_data)
            is AccountSettingsEvent.ServerError -> value.text
        }
        // Each event creates its own toast, so several quick events queue several messages one
        // after another.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
