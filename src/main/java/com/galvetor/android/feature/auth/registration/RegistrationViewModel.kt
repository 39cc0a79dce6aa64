/*
 * Drives the registration form by holding one immutable state snapshot in a StateFlow and
 * replacing it through copy on every input. The login and e-mail handlers validate the trimmed
 * text locally, then launch a debounced server availability check whose answer sets a hint, a
 * message and a private availability flag. onRegisterClicked reads one snapshot and re-runs the
 * local rules in a fixed order. It then requires both availability flags, disables the button,
 * fetches a push token and sends the registration request. One-shot outcomes such as messages and
 * the registered signal go through a channel rather than the state, so each is delivered once
 * instead of being replayed.
 */
package com.galvetor.android.feature.auth.registration

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import com.galvetor.android.R
import com.galvetor.android.core.data.session.SessionManager
import com.galvetor.android.feature.auth.appVersionName
import com.galvetor.android.feature.auth.data.AccountRegisterResponse
import com.galvetor.android.feature.auth.data.AuthRepository
import kotlin.coroutines.resume
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update

/**
 * Wait before each availability request; another edit inside this window cancels the pending job,
 * so six keystrokes 100 ms apart cause one request, sent 400 ms after the last.
 */
private const val CHECK_DEBOUNCE_MS = 400L

class RegistrationViewModel(
    app: Application,
    private val session: SessionManager,
    private val auth: AuthRepository,
) : AndroidViewModel(app) {

    /**
     * Seeded with the neutral guidance texts so the form shows its hints before any input.
     */
    private val _state = MutableStateFlow(
        RegistrationUiState(
            loginMessage = app.getString(R.string.reg_login_min6_hint),
            emailMessage = app.getString(R.string.reg_email_hint),
        ),
    )
    val state: StateFlow<RegistrationUiState> = _state.asStateFlow()

    /**
     * trySend from the handlers never suspends; events queue here until the screen collects them
     * or the default buffer fills, and receiveAsFlow hands each event to a single collector.
     */
    private val _events = Channel<RegistrationEvent>(Channel.BUFFERED)
    val events: Flow<RegistrationEvent> = _events.receiveAsFlow()

    /**
     * Kept so each new edit can cancel the check still waiting from the previous edit.
     */
    private var loginCheckJob: Job? = null
    private var emailCheckJob: Job? = null
    /**
     * Set true only when the server approved the trimmed text still in the field; every edit
     * resets them, and registration refuses to proceed while either is false.
     */
    private var loginAvailable = false
    private var emailAvailable = false

    /**
     * Only clears the earlier error; password rules are applied on submit.
     */
    fun onPasswordChange(value: String) {
        _state.update { it.copy(password = value, passwordMessage = null) }
    }

    fun onConfirmChange(value: String) {
        _state.update { it.copy(confirmPassword = value, confirmMessage = null) }
    }

    /**
     * Stores the raw text, invalidates the previous check, then classifies the trimmed value:
     * empty gives the neutral hint, under 6 characters gives an error, anything else gets a
     * debounced server check. For "  abc  " the trimmed length is 3, so the error shows and no
     * request is sent.
     */
    fun onLoginChanged(value: String) {
        _state.update { it.copy(login = value) }
        loginAvailable = false
        // Stops a pending job while it is still in its delay, before it reaches the server.
        loginCheckJob?.cancel()
        val trimmed = value.trim()
        if (trimmed.isEmpty()) {
            _state.update {
                it.copy(
                    loginHint = AuthHint.NEUTRAL,
                    loginMessage = getString(R.string.reg_login_min6_hint),
                )
            }
            return
        }
        if (trimmed.length < 6) {
            _state.update {
                it.copy(
                    loginHint = AuthHint.ERROR,
                    loginMessage = getString(R.string.reg_login_min6_error),
                )
            }
            return
        }
        // Clears a stale error or success from the previous value while the new check waits.
        _state.update {
            it.copy(
                loginHint = AuthHint.NEUTRAL,
                loginMessage = getString(R.string.reg_login_min6_hint),
            )
        }
        loginCheckJob = viewModelScope.launch {
            // Debounce typing before asking the server
            delay(CHECK_DEBOUNCE_MS)
            _state.update {
                it.copy(
                    loginHint = AuthHint.CHECKING,
                    loginMessage = getString(R.string.reg_checking),
                )
            }
            val result = auth.checkLoginAvailability(trimmed)
            // Drop the answer if the login was edited meanwhile
            val current = _state.value.login.trim()
            // Compares trimmed text, so an answer stays valid if the user only added surrounding
            // spaces, for example "alice12" then "alice12 ".
            if (current != trimmed) return@launch
            if (result.available) {
                loginAvailable = true
                _state.update {
                    it.copy(
                        loginHint = AuthHint.SUCCESS,
                        loginMessage = getString(R.string.reg_login_available),
                    )
                }
            } else {
                loginAvailable = false
                // The server's own reason is shown when present, else the generic unavailable
                // text.
                _state.update {
                    it.copy(
                        loginHint = AuthHint.ERROR,
                        loginMessage = result.message ?: getString(R.string.reg_login_unavailable),
                    )
                }
            }
        }
    }

    /**
     * Same flow as the login handler, with the platform e-mail pattern in place of the length
     * rule.
     */
    fun onEmailChanged(value: String) {
        _state.update { it.copy(email = value) }
        emailAvailable = false
        emailCheckJob?.cancel()
        val trimmed = value.trim()
        if (trimmed.isEmpty()) {
            _state.update {
                it.copy(
                    emailHint = AuthHint.NEUTRAL,
                    emailMessage = getString(R.string.reg_email_hint),
                )
            }
            return
        }
        // matches() requires the whole trimmed string to fit the pattern, not just a part of it.
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(trimmed).matches()) {
            _state.update {
                it.copy(
                    emailHint = AuthHint.ERROR,
                    emailMessage = getString(R.string.reg_email_invalid),
                )
            }
            return
        }
        _state.update {
            it.copy(
                emailHint = AuthHint.NEUTRAL,
                emailMessage = getString(R.string.reg_email_hint),
            )
        }
        emailCheckJob = viewModelScope.launch {
            // Debounce typing before asking the server
            delay(CHECK_DEBOUNCE_MS)
            _state.update {
                it.copy(
                    emailHint = AuthHint.CHECKING,
                    emailMessage = getString(R.string.reg_checking),
                )
            }
            val result = auth.checkEmailAvailability(trimmed)
            // Drop the answer if the e-mail was edited meanwhile
            val current = _state.value.email.trim()
            if (current != trimmed) return@launch
            if (result.available) {
                emailAvailable = true
                _state.update {
                    it.copy(
                        emailHint = AuthHint.SUCCESS,
                        emailMessage = getString(R.string.reg_email_available),
                    )
                }
            } else {
                emailAvailable = false
                _state.update {
                    it.copy(
                        emailHint = AuthHint.ERROR,
                        emailMessage = result.message ?: getString(R.string.reg_email_unavailable),
                    )
                }
            }
        }
    }

    /**
     * Every check and the request use this one snapshot. Checks run in order and the first failure
     * returns. Empty fields only emit a message; the other failures mark their field in the state.
     */
    fun onRegisterClicked() {
        val snap = _state.value
        val login = snap.login.trim()
        val email = snap.email.trim()
        val password = snap.password.trim()
        val confirm = snap.confirmPassword.trim()

        if (login.isEmpty() || email.isEmpty() || password.isEmpty() || confirm.isEmpty()) {
            _events.trySend(RegistrationEvent.ShowMessage(getString(R.string.reg_fill_all), isError = false))
            return
        }
        if (login.length < 6) {
            _state.update {
                it.copy(
                    loginHint = AuthHint.ERROR,
                    loginMessage = getString(R.string.reg_login_min6_error),
                )
            }
            return
        }
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            _state.update {
                it.copy(
                    emailHint = AuthHint.ERROR,
                    emailMessage = getString(R.string.reg_email_invalid),
                )
            }
            return
        }
        // Length is counted after trimming, so "abc 1234 " passes with 8 characters.
        if (password.length < 8) {
            _state.update { it.copy(passwordMessage = getString(R.string.reg_password_min8_error)) }
            return
        }
        // A mismatch both marks the confirm field and emits a message.
        if (password != confirm) {
            _state.update { it.copy(confirmMessage = getString(R.string.reg_passwords_mismatch)) }
            _events.trySend(RegistrationEvent.ShowMessage(getString(R.string.reg_passwords_mismatch), isError = false))
            return
        }
        // Reached only when the local rules pass. The flag is still false while a debounced check
        // is pending, after it failed, or after its answer was dropped. So a click within 400 ms
        // of the last login edit stops here with the unavailable message.
        if (!loginAvailable) {
            _state.update {
                it.copy(
                    loginHint = AuthHint.ERROR,
                    loginMessage = getString(R.string.reg_login_unavailable),
                )
            }
            return
        }
        if (!emailAvailable) {
            _state.update {
                it.copy(
                    emailHint = AuthHint.ERROR,
                    emailMessage = getString(R.string.reg_email_unavailable),
                )
            }
            return
        }

        // Disabled before launching so further clicks cannot start a second request; each result
        // branch below re-enables it.
        _state.update { it.copy(buttonEnabled = false) }

        viewModelScope.launch {
            // A null token does not block registration; the request is sent with it.
            val token = fetchFcmToken()
            val result = auth.accountRegisterFull(
                login = login,
                email = email,
                password = password,
                fcmToken = token,
                platform = "android",
                deviceVendor = Build.MANUFACTURER,
                deviceModel = Build.MODEL,
                appVersion = appVersionName(getApplication()),
            )
            when (result) {
                is AccountRegisterResponse.Parsed -> {
                    _state.update { it.copy(buttonEnabled = true) }
                    // The session is written only when token, status and role are all present; a
                    // partial answer leaves it untouched but still shows the message.
                    if (result.authToken != null && result.accountStatus != null && result.role != null) {
                        session.saveLogin(login)
                        session.saveAuthToken(result.authToken)
                        session.saveAccountStatus(result.accountStatus)
                        session.saveRole(result.role)
                    }
                    _events.trySend(
                        RegistrationEvent.ShowMessage(
                            text = result.message ?: getString(R.string.server_response),
                            isError = true,
                        ),
                    )
                    // Sent after the message, so a collector receives the message first; only the
                    // "created" status produces this event.
                    if (result.status == "created") {
                        _events.trySend(RegistrationEvent.Registered)
                    }
                }
                is AccountRegisterResponse.ParseError -> {
                    _state.update { it.copy(buttonEnabled = true) }
                    _events.trySend(
                        RegistrationEvent.ShowMessage(
                            text = getString(R.string.error_server_response),
                            isError = false,
                        ),
                    )
                }
                is AccountRegisterResponse.NetworkError -> {
                    _state.update { it.copy(buttonEnabled = true) }
                    _events.trySend(
                        RegistrationEvent.ShowMessage(
                            text = result.message,
                            isError = true,
                        ),
                    )
                }
            }
        }
    }

    /**
     * Resolves resources through the Application context, so the ViewModel needs no screen
     * context.
     */
    private fun getString(id: Int): String = getApplication<Application>().getString(id)

    /**
     * Turns the Firebase task callback into a suspend call. A failed task yields null instead of
     * an exception. The isActive check skips resuming once the waiting coroutine was cancelled,
     * for example when viewModelScope is cleared.
     */
    private suspend fun fetchFcmToken(): String? = suspendCancellableCoroutine { cont ->
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (cont.isActive) {
                cont.resume(if (task.isSuccessful) task.result else null)
            }
        }
    }
}
