/*
 * Backs the account settings screen: editing the login with a debounced server availability check,
 * changing the login, loading and saving setting toggles, and revoking sessions. Each call that
 * reads or changes account data first takes the login and auth token from the session and returns
 * without doing anything if either is null. Results are merged into one StateFlow for rendering.
 * One-off outcomes go through a buffered channel. Toggles and sessions hold server data only after
 * loadSettings succeeds.
 */
package com.galvetor.android.feature.menu.accountsettings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galvetor.android.core.data.session.SessionManager
import com.galvetor.android.core.network.ApiResult
import com.galvetor.android.feature.auth.data.AuthRepository
import com.galvetor.android.feature.menu.data.MenuRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update

class AccountSettingsViewModel(
    private val menu: MenuRepository,
    private val auth: AuthRepository,
    private val session: SessionManager,
) : ViewModel() {

    /**
     * The text field starts with the stored login, or empty when none is stored.
     */
    private val _state = MutableStateFlow(AccountSettingsUiState(loginText = session.login ?: ""))
    val state: StateFlow<AccountSettingsUiState> = _state.asStateFlow()

    /**
     * receiveAsFlow hands each event to a single collector, so an outcome is handled once instead
     * of being replayed like state.
     */
    private val _events = Channel<AccountSettingsEvent>(Channel.BUFFERED)
    val events: Flow<AccountSettingsEvent> = _events.receiveAsFlow()

    /**
     * Baseline the edited text is compared with; it changes only after a successful login change.
     */
    private var originalLogin = session.login ?: ""
    private var loginCheckJob: Job? = null

    fun onLoginChange(input: String) {
        // Longer input is cut to its first 30 characters, so a 35-character paste keeps 30.
        val trimmed = if (input.length > 30) input.take(30) else input
        _state.update { it.copy(loginText = trimmed) }

        // Typing back the saved login cancels any pending check and clears the status.
        if (trimmed == originalLogin) {
            loginCheckJob?.cancel()
            _state.update { it.copy(loginCheck = LoginCheck.None, loginAvailable = false) }
            return
        }

        // Availability is reset on every edit so confirmation stays off until a check for this
        // exact text succeeds.
        _state.update { it.copy(loginAvailable = false) }

        // Text under 3 characters never reaches the server and shows TooShort instead.
        if (trimmed.length >= 3) {
            _state.update { it.copy(loginCheck = LoginCheck.Checking) }
            // Cancelling the previous job means each keystroke within 400 ms restarts the wait.
            // Only the latest text is checked, and an older reply cannot overwrite a newer one.
            loginCheckJob?.cancel()
            loginCheckJob = viewModelScope.launch {
                // Debounce typing before asking the server
                delay(400)
                // A failed request is treated the same as a taken login.
                val available = when (val r = auth.checkLoginAvailable(trimmed)) {
                    is ApiResult.Success -> r.data
                    is ApiResult.Error -> false
                }
                _state.update {
                    if (available) {
                        it.copy(loginCheck = LoginCheck.Available, loginAvailable = true)
                    } else {
                        it.copy(loginCheck = LoginCheck.Taken, loginAvailable = false)
                    }
                }
            }
        } else {
            loginCheckJob?.cancel()
            _state.update { it.copy(loginCheck = LoginCheck.TooShort) }
        }
    }

    fun changeLogin() {
        val newLogin = _state.value.loginText.trim()
        val currentLogin = session.login ?: return
        val token = session.authToken ?: return
        // The button stays disabled while the request runs, so repeated taps cannot send twice.
        // Both result branches turn it back on.
        _state.update { it.copy(confirmEnabled = false) }
        viewModelScope.launch {
            when (val result = auth.changeLogin(currentLogin, token, newLogin)) {
                is ApiResult.Success -> {
                    // The login returned by the server becomes both the stored login and the new
                    // baseline, so later edits compare against it.
                    session.saveLogin(result.data)
                    originalLogin = result.data
                    _state.update {
                        it.copy(
                            loginText = result.data,
                            loginCheck = LoginCheck.None,
                            loginAvailable = false,
                            confirmEnabled = true,
                        )
                    }
                    _events.trySend(AccountSettingsEvent.LoginChanged)
                }
                is ApiResult.Error -> {
                    _state.update { it.copy(confirmEnabled = true) }
                    _events.trySend(AccountSettingsEvent.ServerError(result.message))
                }
            }
        }
    }

    fun loadSettings() {
        val login = session.login ?: return
        val token = session.authToken ?: return
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            when (val result = menu.getAccountSettings(login, token)) {
                is ApiResult.Success -> {
                    val data = result.data
                    // Success with no data only ends loading and keeps the current toggles and
                    // sessions.
                    if (data == null) _state.update { it.copy(loading = false) }
                    else _state.update {
                        it.copy(
                            loading = false,
                            toggles = data.toggles,
                            sessions = data.sessions,
                        )
                    }
                }
                is ApiResult.Error -> {
                    _state.update { it.copy(loading = false) }
                    // An error without a code is shown as a processing failure, and one with a
                    // code shows the server message.
                    if (result.code == null) _events.trySend(AccountSettingsEvent.ProcessDataError)
                    else _events.trySend(AccountSettingsEvent.ServerError(result.message))
                }
            }
        }
    }

    /**
     * Changes stay local until saveSettings sends them.
     */
    fun onTogglesChange(toggles: SettingsToggles) {
        _state.update { it.copy(toggles = toggles) }
    }

    fun saveSettings() {
        val login = session.login ?: return
        val token = session.authToken ?: return
        _state.update { it.copy(saveEnabled = false) }
        viewModelScope.launch {
            // Sends the toggles held in state when the coroutine runs.
            when (val result = menu.updateAccountSettings(login, token, _state.value.toggles)) {
                is ApiResult.Success -> {
                    _state.update { it.copy(saveEnabled = true) }
                    _events.trySend(AccountSettingsEvent.SettingsSaved)
                }
                is ApiResult.Error -> {
                    _state.update { it.copy(saveEnabled = true) }
                    _events.trySend(AccountSettingsEvent.ServerError(result.message))
                }
            }
        }
    }

    fun revokeSession(sessionId: Int) {
        val login = session.login ?: return
        val token = session.authToken ?: return
        viewModelScope.launch {
            when (val result = menu.revokeSession(login, token, sessionId)) {
                is ApiResult.Success -> {
                    // The revoked entry is removed locally instead of reloading the list. Other
                    // sessions are kept.
                    _state.update { s -> s.copy(sessions = s.sessions.filter { it.id != sessionId }) }
                    _events.trySend(AccountSettingsEvent.SessionRevoked)
                }
                is ApiResult.Error -> _events.trySend(AccountSettingsEvent.ServerError(result.message))
            }
        }
    }
}
