package com.galvetor.android.feature.auth.start

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import com.galvetor.android.core.data.session.SessionManager
import com.galvetor.android.core.messaging.push.GalveTorFirebaseMessagingService
import com.galvetor.android.core.network.ApiResult
import com.galvetor.android.feature.auth.appVersionName
import com.galvetor.android.feature.auth.data.AuthRepository
import com.galvetor.android.feature.auth.data.SessionCheckOutcome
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
import kotlin.coroutines.resume

/** Delay between retries when the server/network is unreachable. */
private const val OFFLINE_RETRY_DELAY_MS = 2_000L

/**
 * Start screen ViewModel. When started it walks through stored accounts
 * (active first), validating one of them against the server.
 * The outcome is emitted as a [StartEvent]:
 *
 * - no account            -> Login
 * - server verdict Valid  -> activate the account, fire-and-forget FCM token
 *   update, then Main (or AccountStatus if the account is not an active user)
 * - server verdict Reject -> drop that account and try the next one
 * - [SessionCheckOutcome.Retry] -> keep the account, show an offline warning,
 *   retry the same account after ~2 s. Retry never logs the user out.
 */
class StartViewModel(
    app: Application,
    private val session: SessionManager,
    private val auth: AuthRepository,
) : AndroidViewModel(app) {

    private val _state = MutableStateFlow(StartUiState())
    val state: StateFlow<StartUiState> = _state.asStateFlow()

    /**
     * Buffered, so events sent before anything collects are kept. With receiveAsFlow, each event
     * reaches one collector once.
     */
    private val _events = Channel<StartEvent>(Channel.BUFFERED)
    val events: Flow<StartEvent> = _events.receiveAsFlow()

    private var started = false

    /**
     * Kick off the auto-login probe. Idempotent: only the first call runs it.
     */
    fun start() {
        // Later calls return here without probing again or emitting more events.
        if (started) return
        started = true

        // Order the candidates: active account first, then the remaining stored
        // accounts. No stored accounts means straight to Login.
        val accounts = session.allAccounts
        if (accounts.isEmpty()) {
            _events.trySend(StartEvent.Login)
            return
        }
        val active = session.activeAccount?.login
        val candidates = buildList {
            // If the active login is not among the stored accounts, nothing is added here. The
            // filter below still keeps every other account. Duplicate entries for the active login
            // collapse to one.
            active?.let { login -> accounts.firstOrNull { it.login == login }?.let(::add) }
            addAll(accounts.filter { it.login != active })
        }

        viewModelScope.launch {
            var index = 0
            while (index < candidates.size) {
                val candidate = candidates[index]
                // Incomplete credentials are dropped without a server call.
                if (candidate.login.isEmpty() || candidate.authToken.isEmpty()) {
                    session.removeAccount(candidate.login)
                    index++
                    continue
                }
                // Clears the warning left by a previous Retry before the next probe starts.
                _state.update { it.copy(offline = false) }

                when (val outcome = auth.checkSession(candidate.login, candidate.authToken)) {
                    is SessionCheckOutcome.Valid -> {
                        // Server confirmed the session: activate it, store the
                        // account status and role and kick off the FCM token
                        // refresh in the background (fire-and-forget).
                        session.switchActiveAccount(candidate.login)
                        session.saveAccountStatus(outcome.accountStatus)
                        session.saveRole(outcome.role)
                        // Runs in its own coroutine in viewModelScope, so return@launch below does
                        // not cancel it.
                        updateFcmTokenAsync(candidate.login, candidate.authToken)
                        _events.trySend(
                            if (outcome.accountStatus == "ActiveUser") StartEvent.EnterMain
                            else StartEvent.AccountStatus,
                        )
                        return@launch
                    }
                    SessionCheckOutcome.Reject -> {
                        // Server explicitly rejected this token: drop only this
                        // account and try the next one.
                        session.removeAccount(candidate.login)
                        index++
                    }
                    // The index is not advanced, so the same candidate is probed again after the
                    // delay. The loop ends only on Valid, on Reject, or when viewModelScope is
                    // cancelled.
                    SessionCheckOutcome.Retry -> {
                        // Keep this account, show the offline warning and
                        // re-probe the same candidate after the delay. No logout.
                        _state.update { it.copy(offline = true) }
                        delay(OFFLINE_RETRY_DELAY_MS)
                    }
                }
            }
            // No stored account could be validated.
            _events.trySend(StartEvent.Login)
        }
    }

    /**
     * Re-register the current FCM token against the valid session. Skipped while
     * the token update is throttled (see `GalveTorFirebaseMessagingService`).
     */
    private fun updateFcmTokenAsync(login: String, authToken: String) {
        if (GalveTorFirebaseMessagingService.isTokenUpdateThrottled(getApplication())) return
        viewModelScope.launch {
            val fcm = fetchFcmToken() ?: return@launch
            val result = auth.updatePushToken(
                login,
                authToken,
                fcm,
                "android",
                Build.MANUFACTURER,
                Build.MODEL,
                appVersionName(getApplication()),
            )
            // The token is marked as sent only on success, so a failed upload is tried again on a
            // later valid start.
            if (result is ApiResult.Success) {
                GalveTorFirebaseMessagingService.markTokenSent(getApplication())
            }
        }
    }

    /**
     * The isActive check stops a late Firebase callback from resuming a cancelled coroutine. A
     * failed task resumes with null, and the caller then skips the upload.
     */
    private suspend fun fetchFcmToken(): String? = suspendCancellableCoroutine { cont ->
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (cont.isActive) cont.resume(if (task.isSuccessful) task.result else null)
        }
    }
}
