/*
 * Drives the Accounts screen: one StateFlow carries the card list and the loading flags, and a
 * buffered channel carries one-off navigation and result events. Each list rebuild reads the
 * accounts again from SessionManager and merges them with an in-memory profile cache, so a session
 * change shows up once refreshList runs. The screen should call start first: it draws cards from
 * stored data, then starts validation, whose results start profile loads that each rebuild the
 * list again. Logout and add run in viewModelScope and report back only through state and events.
 */
package com.galvetor.android.feature.menu.accounts

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonObject
import com.galvetor.android.core.data.session.SessionManager
import com.galvetor.android.core.network.ApiResult
import com.galvetor.android.feature.auth.appVersionName
import com.galvetor.android.feature.auth.data.AccountStatusOutcome
import com.galvetor.android.feature.auth.data.AuthRepository
import com.galvetor.android.feature.auth.data.LoginOutcome
import com.galvetor.android.feature.profile.data.ProfileRepository
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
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
 * Screen-scoped ViewModel for Accounts. On entry it validates every stored
 * account in parallel: a valid token refreshes the cached status/role, an
 * unauthorized one silently removes that account, and an unknown outcome
 * keeps the account as is. Profile cards (display name / avatar / last online)
 * are loaded for the valid accounts right after validation. Switching only
 * changes the active account; logging out removes one account. All session
 * mutation goes through SessionManager.
 */
class AccountsViewModel(
    app: Application,
    private val session: SessionManager,
    private val auth: AuthRepository,
    private val profile: ProfileRepository,
) : AndroidViewModel(app) {

    /**
     * Every field is nullable because the JSON values may be absent or null. A card then falls
     * back to the login for its name and shows an empty last-online text.
     */
    private data class ProfileInfo(
        val displayName: String?,
        val avatarMediumUrl: String?,
        val lastOnlineIso: String?,
    )

    private val _state = MutableStateFlow(AccountsUiState())
    val state: StateFlow<AccountsUiState> = _state.asStateFlow()

    /**
     * trySend never suspends. If nobody collects and the buffer fills, trySend fails and that
     * event is lost. receiveAsFlow hands each event to only one collector.
     */
    private val _events = Channel<AccountsEvent>(Channel.BUFFERED)
    val events: Flow<AccountsEvent> = _events.receiveAsFlow()

    /**
     * Keyed by login. An entry stays until that account logs out. It is read and written only from
     * calls on the main thread and from viewModelScope coroutines, which run on the main
     * dispatcher.
     */
    private val profiles = mutableMapOf<String, ProfileInfo>()

    /**
     * The list is built before validation so cards appear at once from stored data, without
     * waiting for the network.
     */
    fun start() {
        refreshList()
        validateAllAccounts()
    }

    fun openAddSheet() {
        _state.update { it.copy(addSheetVisible = true) }
    }

    fun dismissAddSheet() {
        // While a login request is in flight the sheet cannot be dismissed, so the result can
        // still be shown. A successful add closes the sheet itself.
        if (!_state.value.addLoading) {
            _state.update { it.copy(addSheetVisible = false) }
        }
    }

    private fun refreshList() {
        val activeLogin = session.getActiveAccount()?.login
        val allAccounts = session.getAllAccounts()

        // The active account goes first and the rest keep their stored order. For example, stored
        // [a, b, c] with b active gives [b, a, c]. With no active account, nothing is put first
        // and all accounts are kept in order.
        val ordered = buildList {
            allAccounts.find { it.login == activeLogin }?.let(::add)
            allAccounts.filter { it.login != activeLogin }.forEach(::add)
        }

        val cards = ordered.map { account ->
            val info = profiles[account.login]
            // Blank or missing profile names fall back to the login. For example, display_name "
            // " shows the login instead.
            AccountCardUi(
                login = account.login,
                displayName = info?.displayName?.takeIf { it.isNotBlank() } ?: account.login,
                avatarUrl = info?.avatarMediumUrl,
                lastOnline = formatLastOnline(info?.lastOnlineIso),
                isActive = account.login == activeLogin,
            )
        }

        _state.update { it.copy(accounts = cards) }
    }

    private fun validateAllAccounts() {
        val accounts = session.getAllAccounts()
        // With no stored accounts there is nothing to validate, so the only step is to send
        // GoToLogin.
        if (accounts.isEmpty()) {
            handleEmptyIfNeeded()
            return
        }

        _state.update { it.copy(isValidatingAccounts = true) }

        viewModelScope.launch {
            // Status checks for all accounts run at the same time. Pairing each outcome with its
            // account keeps the match after awaitAll.
            val results = accounts.map { acc ->
                async { acc to auth.accountStatusOutcome(acc.login, acc.authToken) }
            }.awaitAll()

            // This holds the copies taken before the status update. Profile loading only needs
            // their login.
            val validAccounts = mutableListOf<SessionManager.AccountSession>()
            for ((acc, outcome) in results) {
                when (outcome) {
                    is AccountStatusOutcome.Valid -> {
                        // Keep cached status/role fresh.
                        session.addOrUpdateAccount(
                            acc.copy(accountStatus = outcome.accountStatus, role = outcome.role),
                        )
                        validAccounts.add(acc)
                    }
                    // Removing an account may change the active one. The refreshList call below
                    // picks this up.
                    AccountStatusOutcome.Unauthorized ->
                        session.removeAccount(acc.login) // unauthorized: silently remove the session
                    AccountStatusOutcome.Unknown -> Unit // status unknown: keep the account
                }
            }

            // The order matters here. First the spinner is cleared, then the list is rebuilt
            // without removed accounts, and only then is GoToLogin sent, in case every account was
            // unauthorized.
            _state.update { it.copy(isValidatingAccounts = false) }
            refreshList()
            handleEmptyIfNeeded()

            // Lazy-load live profiles for valid accounts (after validation).
            for (acc in validAccounts) {
                // Each profile loads in its own child coroutine. A slow or failing profile
                // therefore never holds back the others, and each success rebuilds the list by
                // itself.
                launch { loadProfileFor(acc) }
            }
        }
    }

    private suspend fun loadProfileFor(account: SessionManager.AccountSession) {
        when (val result = profile.loadProfileBody(account.login)) {
            is ApiResult.Success -> try {
                // A body that is not a JsonObject throws a ClassCastException, which the catch
                // below handles. A missing "data" object returns early and leaves the card
                // unchanged.
                val data = (result.data as JsonObject).getAsJsonObject("data")
                    ?: return
                // The JsonNull checks are needed because Gson's asString throws on JsonNull.
                val displayName = data.get("display_name")?.takeUnless { it.isJsonNull }?.asString
                val avatarMedium = data.get("avatar_medium")?.takeUnless { it.isJsonNull }?.asString
                val lastOnline = data.get("last_online")?.takeUnless { it.isJsonNull }?.asString
                profiles[account.login] = ProfileInfo(displayName, avatarMedium, lastOnline)
                refreshList()
            } catch (_: Exception) {
                // silent — card keeps showing the login
            }
            is ApiResult.Error -> Unit // silent — card keeps showing the login
        }
    }

    /** Switch = activation. Local only (no API call). */
    fun switchTo(login: String) {
        // The event is sent only when SessionManager accepts the switch. An unknown login sends
        // nothing.
        if (session.switchActiveAccount(login)) {
            _events.trySend(AccountsEvent.Activated(login))
        }
    }

    /** Logout removes ONLY that specific account (API first, then locally). */
    fun performLogout(login: String) {
        // wasActive is captured before removal, because removing the account may move the active
        // session to another one.
        val account = session.getAllAccounts().find { it.login == login } ?: return
        val wasActive = session.getActiveAccount()?.login == login

        viewModelScope.launch {
            // The result of the server logout is ignored. The local removal below happens either
            // way.
            auth.logout(account.login, account.authToken)
            // removeAccount returns the account that is now active, or null when none is left.
            // That choice decides between SwitchedAfterLogout and GoToLogin.
            val newActive = session.removeAccount(account.login)
            profiles.remove(account.login)
            refreshList()
            if (wasActive) {
                if (newActive != null) {
                    _events.trySend(AccountsEvent.SwitchedAfterLogout(newActive.login))
                } else {
                    _events.trySend(AccountsEvent.GoToLogin)
                }
            }
        }
    }

    fun addAccount(loginOrEmail: String, password: String) {
        // This flag also blocks dismissAddSheet until the request finishes.
        _state.update { it.copy(addLoading = true) }

        viewModelScope.launch {
            // A null token means Firebase could not supply one. Login is still attempted without
            // it.
            val fcmToken = fetchFcmToken()
            val outcome = auth.login(
                loginOrEmail,
                password,
                fcmToken,
                "android",
                Build.MANUFACTURER,
                Build.MODEL,
                appVersionName(getApplication()),
            )

            // The flag is cleared before the branch so that every outcome, including errors, stops
            // the loading state.
            _state.update { it.copy(addLoading = false) }

            when (outcome) {
                is LoginOutcome.Success -> {
                    session.addOrUpdateAccount(
                        SessionManager.AccountSession(
                            outcome.login,
                            outcome.authToken,
                            outcome.accountStatus,
                            outcome.role,
                        ),
                        false, // adding does NOT change the active account
                    )
                    _state.update { it.copy(addSheetVisible = false) }
                    refreshList()
                    _events.trySend(AccountsEvent.AccountAdded)

                    // New card appears immediately; validate everything in the background.
                    validateAllAccounts()
                }
                is LoginOutcome.Failed ->
                    _events.trySend(AccountsEvent.AddFailed(outcome.message))
                LoginOutcome.ProcessingError ->
                    _events.trySend(AccountsEvent.AddErrorProcessing)
                is LoginOutcome.NetworkError ->
                    _events.trySend(AccountsEvent.AddFailed(outcome.message))
            }
        }
    }

    private fun handleEmptyIfNeeded() {
        if (session.getAllAccounts().isEmpty()) {
            _events.trySend(AccountsEvent.GoToLogin)
        }
    }

    /**
     * The continuation is resumed only while it is still active, because the coroutine may be
     * cancelled before Firebase completes. A failed task resumes with null instead of throwing.
     */
    private suspend fun fetchFcmToken(): String? = suspendCancellableCoroutine { cont ->
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (cont.isActive) cont.resume(if (task.isSuccessful) task.result else null)
        }
    }

    /**
     * The result is formatted as day, short month and 24-hour time, in the device time zone and
     * locale. Null, blank or unparseable input gives an empty string.
     */
    private fun formatLastOnline(iso: String?): String {
        if (iso.isNullOrBlank()) return ""
        val output = DateTimeFormatter.ofPattern("d MMM HH:mm", Locale.getDefault())
        return try {
            val instant = try {
                Instant.parse(iso)
            } catch (_: Exception) {
                // Timestamps without a zone or offset are read as UTC before conversion to the
                // device zone. If this second parse also fails, the outer catch returns an empty
                // string.
                LocalDateTime.parse(iso).toInstant(ZoneOffset.UTC)
            }
            instant.atZone(ZoneId.systemDefault()).format(output)
        } catch (_: Exception) {
            ""
        }
    }
}
