/*
 * Drives an account-status screen from the login and token held in SessionManager, exposing a
 * StateFlow of UI state and a one-shot event stream. load asks AuthRepository for the detailed
 * status, saves status and role into the session, and either signals entry to the main screen or
 * shows the returned status. logout calls the API when credentials exist and clears the session
 * either way.
 */
package com.galvetor.android.feature.auth.accountstatus

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.galvetor.android.core.data.session.SessionManager
import com.galvetor.android.core.network.ApiResult
import com.galvetor.android.feature.auth.data.AuthRepository
import com.galvetor.android.feature.auth.data.StatusCheckResult

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AccountStatusViewModel(
    private val session: SessionManager,
    private val auth: AuthRepository,
) : ViewModel() {

    /**
     * Starts from the status already saved in the session, so the screen has a value before load
     * finishes.
     */
    private val _state = MutableStateFlow(
        AccountStatusUiState(
            accountStatus = session.accountStatus,
        ),
    )
    val state: StateFlow<AccountStatusUiState> = _state.asStateFlow()

    /**
     * Buffered, so trySend never suspends and holds events until collected; receiveAsFlow hands
     * each event to a single collector.
     */
    private val _events = Channel<AccountStatusEvent>(Channel.BUFFERED)
    val events: Flow<AccountStatusEvent> = _events.receiveAsFlow()

    /** Calls the API only with a login and a token; otherwise the session has expired. */
    fun load() {
        val login = session.login
        val token = session.authToken
        if (login == null || token == null) {
            _events.trySend(AccountStatusEvent.SessionExpired)
            return
        }
        // Each result branch below sets isLoading back to false.
        _state.update { it.copy(isLoading = true) }
        viewModelScope.launch {
            when (val r = auth.accountStatusDetailed(login, token)) {
                is StatusCheckResult.Ok -> {
                    _state.update { it.copy(isLoading = false) }
                    // Status and role are stored before any event is sent.
                    session.saveAccountStatus(r.accountStatus)
                    session.saveRole(r.role)
                    // Only the exact string "ActiveUser" navigates on; any other status stays on
                    // screen.
                    if (r.accountStatus == "ActiveUser") {
                        _events.trySend(AccountStatusEvent.EnterMain)
                    } else {
                        _state.update { it.copy(accountStatus = r.accountStatus) }
                    }
                }
                StatusCheckResult.BadData -> {
                    _state.update { it.copy(isLoading = false) }
                    _events.trySend(AccountStatusEvent.LoadDataError)
                    // Shows the status still held in the session, since nothing new was saved for
                    // BadData.
                    _state.update { it.copy(accountStatus = session.accountStatus) }
                }
                is StatusCheckResult.Error -> {
                    _state.update { it.copy(isLoading = false) }
                    // For example, code 401 sets toLogin to true and code 500 leaves it false.
                    _events.trySend(
                        AccountStatusEvent.LoadError(
                            text = r.message,
                            toLogin = r.code == 401 || r.code == 403,
                        ),
                    )
                }
            }
        }
    }

    fun logout() {
        val login = session.login
        val token = session.authToken
        // Without credentials there is nothing to send, so it skips the API call and goes straight
        // to login.
        if (login == null || token == null) {
            session.clearSession()
            _events.trySend(AccountStatusEvent.Login)
            return
        }
        viewModelScope.launch {
            val message = when (val r = auth.logout(login, token)) {
                is ApiResult.Success -> r.data
                is ApiResult.Error -> r.message
            }
            // Cleared whether logout succeeded or failed; the message is the server's data or the
            // error text.
            session.clearSession()
            _events.trySend(AccountStatusEvent.LogoutResult(message))
        }
    }
}
