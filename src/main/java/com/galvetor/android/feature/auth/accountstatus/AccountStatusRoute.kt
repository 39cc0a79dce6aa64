/*
 * Hosts the account-status page by building its view model from the application container,
 * starting one load, turning one-shot events into toasts and navigation, and picking an icon,
 * title and description from the status string. Screen state comes from vm.state, and navigation
 * and messages come separately from vm.events, each read in its own effect. Logout goes through
 * vm.logout, and its outcome comes back as a LogoutResult event.
 */
package com.galvetor.android.feature.auth.accountstatus

import android.widget.Toast
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.MailOutline
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.galvetor.android.GalveTorApplication
import com.galvetor.android.R

/**
 * onLogin is called after logout, after session expiry, and after load errors flagged toLogin.
 * onEnterMain is called only on EnterMain.
 */
@Composable
fun AccountStatusRoute(
    onEnterMain: () -> Unit,
    onLogin: () -> Unit,
) {
    val context = LocalContext.current
    // Throws ClassCastException unless the application class is GalveTorApplication.
    val app = context.applicationContext as GalveTorApplication
    // The factory runs only when no view model exists yet for this owner, so recomposition reuses
    // the same instance and dependencies.
    val vm: AccountStatusViewModel = viewModel(factory = viewModelFactory {
        initializer { AccountStatusViewModel(app.container.sessionManager, app.container.authRepository) }
    })
    val state by vm.state.collectAsStateWithLifecycle()

    // Load the account status as soon as the page opens.
    LaunchedEffect(Unit) { vm.load() }

    // Keyed on Unit, this collection starts once and is cancelled when the route leaves
    // composition.
    LaunchedEffect(Unit) {
        vm.events.collect { e ->
            when (e) {
                AccountStatusEvent.EnterMain -> onEnterMain()
                AccountStatusEvent.Login -> onLogin()
                is AccountStatusEvent.LogoutResult -> {
                    // A null message falls back to the generic logout text, and the user goes to
                    // login either way.
                    Toast.makeText(context, e.message ?: context.getString(R.string.logout_done), Toast.LENGTH_SHORT).show(); onLogin()
                }
                AccountStatusEvent.SessionExpired -> {
                    Toast.makeText(context, context.getString(R.string.status_session_expired), Toast.LENGTH_LONG).show(); onLogin()
                }
                AccountStatusEvent.LoadDataError -> {
                    // Unlike the other errors, this one keeps the user on the page.
                    Toast.makeText(context, context.getString(R.string.error_server_response), Toast.LENGTH_SHORT).show()
                }
                is AccountStatusEvent.LoadError -> {
                    // Only errors flagged toLogin navigate; otherwise the text is shown and the
                    // page stays.
                    Toast.makeText(context, e.text, Toast.LENGTH_LONG).show(); if (e.toLogin) onLogin()
                }
            }
        }
    }

    // Pick the icon, title and description by status.
    val (icon, title, message) = when (state.accountStatus) {
        // E-mail not verified
        "UnverifiedUser" -> Triple(
            Icons.Outlined.MailOutline,
            context.getString(R.string.status_email_title),
            context.getString(R.string.status_email_desc),
        )
        // Blocked
        "BannedUser" -> Triple(
            Icons.Outlined.Block,
            context.getString(R.string.status_blocked_title),
            context.getString(R.string.status_blocked_desc),
        )
        // Any other status
        else -> Triple(
            Icons.Outlined.Info,
            context.getString(R.string.status_title),
            context.getString(R.string.status_current_fmt, state.accountStatus ?: context.getString(R.string.status_unknown)),
        )
    }

    // When accountStatus is null, the description fills status_current_fmt with the status_unknown
    // text.
    AccountStatusScreen(
        icon = icon,
        title = title,
        description = message,
        loading = state.isLoading,
        onLogout = { vm.logout() },
    )
}
