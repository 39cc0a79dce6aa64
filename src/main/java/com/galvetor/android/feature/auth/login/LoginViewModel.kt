/*
 * Runs a login form: text edits update an observable state and clear that field's error, and a
 * click validates the trimmed fields before signing in. Sign-in disables the button, then a
 * coroutine fetches the push token, calls the repository and re-enables the button in every result
 * branch. Outcomes leave the view model as one-shot events rather than as state. The session is
 * written only when the response carries all four fields. Routing reads the account status back
 * from the session, not from the response.
 */
package com.galvetor.android.feature.auth.login

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import com.galvetor.android.R
import com.galvetor.android.core.data.session.SessionManager
import com.galvetor.android.core.messaging.push.GalveTorFirebaseMessagingService
import com.galvetor.android.feature.auth.appVersionName
import com.galvetor.android.feature.auth.data.AccountLoginResponse
import com.galvetor.android.feature.auth.data.AuthRepository
import kotlin.coroutines.resume
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Login + password sign-in.
 * On a parsed response: saves the session and marks the FCM token as sent,
 * then routes to the main screen or the account status screen.
 */
class LoginViewModel(
    app: Application,
    private val session: SessionManager,
    private val auth: AuthRepository,
) : AndroidViewModel(app) {

    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state.asStateFlow()

    /**
     * The buffered channel lets trySend queue events while no collector is attached. receiveAsFlow
     * hands each event to a single collector, so the event is consumed once.
     */
    private val _events = Channel<LoginEvent>(Channel.BUFFERED)
    val events: Flow<LoginEvent> = _events.receiveAsFlow()

    fun onLoginChange(value: String) {
        _state.update { it.copy(login = value, loginError = null) }
    }

    fun onPasswordChange(value: String) {
        _state.update { it.copy(password = value, passwordError = null) }
    }

    fun onLoginClicked() {
        // Validation and the request use the trimmed text, but the state keeps what was typed. For
        // example, "  bob " is sent as "bob".
        val login = _state.value.login.trim()
        val password = _state.value.password.trim()
        // Checks stop at the first empty field. If both fields are blank, only the login error is
        // shown.
        if (login.isEmpty()) {
            _state.update { it.copy(loginError = getString(R.string.auth_enter_login)) }
            return
        }
        _state.update { it.copy(loginError = null) }
        if (password.isEmpty()) {
            _state.update { it.copy(passwordError = getString(R.string.auth_enter_password)) }
            return
        }
        // The button stays disabled until one of the three response branches below turns it back
        // on.
        _state.update { it.copy(passwordError = null, buttonEnabled = false) }

        viewModelScope.launch {
            val fcmToken = fetchFcmToken()
            when (val res = auth.accountLoginFull(
                loginOrEmail = login,
                password = password,
                fcmToken = fcmToken,
                platform = "android",
                deviceVendor = Build.MANUFACTURER,
                deviceModel = Build.MODEL,
                appVersion = appVersionName(getApplication()),
            )) {
                is AccountLoginResponse.Parsed -> {
                    _state.update { it.copy(buttonEnabled = true) }
                    // If any of these four fields is null, nothing is saved. The routing below
                    // then reads whatever account status the session already held.
                    if (res.login != null && res.authToken != null &&
                        res.accountStatus != null && res.role != null
                    ) {
                        session.saveLogin(res.login)
                        session.saveAuthToken(res.authToken)
                        session.saveAccountStatus(res.accountStatus)
                        session.saveRole(res.role)
                        // The token is marked as sent only when one was actually fetched and
                        // passed to the request.
                        if (fcmToken != null) {
                            GalveTorFirebaseMessagingService.markTokenSent(getApplication())
                        }
                    }
                    // Only the exact string "success" leads to navigation. Any other status,
                    // including null, shows the server's message or a fallback, flagged as
                    // non-error.
                    if (res.status == "success") {
                        // Active or temporarily restricted accounts go to main; any other status goes to the status screen.
                        when (session.getAccountStatus()) {
                            "ActiveUser", "TemporarilyRestrictedUser" ->
                                _events.trySend(LoginEvent.ProceedToMain)
                            else ->
                                _events.trySend(LoginEvent.ProceedToStatus)
                        }
                    } else {
                        _events.trySend(
                            LoginEvent.ShowMessage(
                                res.message ?: getString(R.string.server_response),
                                isError = false,
                            ),
                        )
                    }
                }
                // An unparseable reply is reported with isError = false. A network failure, below,
                // passes the repository's own message with isError = true.
                AccountLoginResponse.ParseError -> {
                    _state.update { it.copy(buttonEnabled = true) }
                    _events.trySend(LoginEvent.ShowMessage(getString(R.string.error_server_response), isError = false))
                }
                is AccountLoginResponse.NetworkError -> {
                    _state.update { it.copy(buttonEnabled = true) }
                    _events.trySend(LoginEvent.ShowMessage(res.message, isError = true))
                }
            }
        }
    }

    private fun getString(resId: Int): String = getApplication<Application>().getString(resId)

    /**
     * Turns the Firebase token task into a suspending call. A failed task yields null instead of
     * throwing, so login goes ahead without a token. It skips resuming once the coroutine is no
     * longer active.
     */
    private suspend fun fetchFcmToken(): String? = suspendCancellableCoroutine { continuation ->
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (continuation.isActive) {
                continuation.resume(if (task.isSuccessful) task.result else null)
            }
        }
    }
}
