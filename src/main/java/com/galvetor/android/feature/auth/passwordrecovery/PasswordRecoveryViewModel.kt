/*
 * Holds the typed login in state and reports outcomes as one-shot events: EmptyLogin for a blank
 * entry, Sent on success, and ShowError with the server message otherwise. The screen must collect
 * events to react to them.
 */
package com.galvetor.android.feature.auth.passwordrecovery

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galvetor.android.core.network.ApiResult
import com.galvetor.android.feature.auth.data.AuthRepository
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Requests a password-reset link for a login or e-mail. */
class PasswordRecoveryViewModel(
    private val authRepository: AuthRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(PasswordRecoveryUiState())
    val state: StateFlow<PasswordRecoveryUiState> = _state.asStateFlow()

    /**
     * A buffered channel read through receiveAsFlow holds each event until the screen collects it,
     * and delivers it once, to one collector.
     */
    private val _events = Channel<PasswordRecoveryEvent>(Channel.BUFFERED)
    val events: Flow<PasswordRecoveryEvent> = _events.receiveAsFlow()

    fun onLoginChange(value: String) {
        _state.update { it.copy(login = value) }
    }

    fun onSendClicked() {
        // Taps while a request runs are ignored.
        if (_state.value.sending) return
        val login = _state.value.login.trim()
        if (login.isEmpty()) {
            _events.trySend(PasswordRecoveryEvent.EmptyLogin)
            return
        }
        // sending is set before the coroutine starts, so a second tap that arrives before the
        // request begins is already rejected.
        _state.update { it.copy(sending = true) }
        viewModelScope.launch {
            val result = authRepository.requestPasswordReset(login)
            // sending is cleared before the event is sent, so the form is usable again whichever
            // outcome follows.
            _state.update { it.copy(sending = false) }
            when (result) {
                is ApiResult.Success -> _events.trySend(PasswordRecoveryEvent.Sent)
                is ApiResult.Error -> _events.trySend(PasswordRecoveryEvent.ShowError(result.message))
            }
        }
    }
}
