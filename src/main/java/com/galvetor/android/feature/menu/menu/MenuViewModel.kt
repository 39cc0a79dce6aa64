package com.galvetor.android.feature.menu.menu

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galvetor.android.core.data.session.SessionManager
import com.galvetor.android.core.network.ApiResult
import com.galvetor.android.feature.auth.data.AuthRepository
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Backs the menu screen; it owns the logout action.
 *
 * Logs the stored session out on the server, then clears the client session
 * whatever the server answered.
 */
class MenuViewModel(
    private val auth: AuthRepository,
    private val session: SessionManager,
) : ViewModel() {

    /**
     * Buffered so an event sent while no collector is active waits for the next one; receiveAsFlow
     * hands each event to a single collector.
     */
    private val _events = Channel<MenuEvent>(Channel.BUFFERED)
    val events: Flow<MenuEvent> = _events.receiveAsFlow()

    fun logout() {
        // Read before clearing, so the server call gets the values of the session being ended.
        val login = session.login
        val authToken = session.authToken
        if (login == null || authToken == null) {
            // No session to end server-side; just clear any local remnants.
            session.clearSession()
            _events.trySend(MenuEvent.LoggedOutSilent)
            return
        }
        viewModelScope.launch {
            // Detail is the server's success payload or the error message.
            val detail = when (val result = auth.logout(login, authToken)) {
                is ApiResult.Success -> result.data
                is ApiResult.Error -> result.message
            }
            // Clear regardless of the server outcome.
            session.clearSession()
            _events.trySend(MenuEvent.LoggedOut(detail))
        }
    }
}
