/*
 * Builds the accounts menu route by creating an AccountsViewModel from the session manager and
 * repositories in the application container, then collecting its state with lifecycle awareness.
 * That state drives the accounts list and, when flagged, the add-account sheet. One-shot view
 * model events are collected in a composition-scoped coroutine and turned into Toasts or
 * AppActions navigation. Logout first goes through a confirmation dialog.
 */
package com.galvetor.android.feature.menu.accounts

import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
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
import com.galvetor.android.navigation.AppActions

/**
 * Accounts list route: wires [AccountsViewModel] state and events to the screen,
 * the add-account sheet, Toasts and the logout confirmation dialog.
 */
@Composable
fun AccountsRoute(actions: AppActions) {
    val context = LocalContext.current

    // The cast requires the application class to be GalveTorApplication, or composition throws
    // ClassCastException.
    val application = context.applicationContext as GalveTorApplication
    // viewModel caches the instance per ViewModelStoreOwner, so this initializer runs only when
    // the view model is first created, not on recomposition.
    val vm: AccountsViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                AccountsViewModel(
                    application,
                    application.container.sessionManager,
                    application.container.authRepository,
                    application.container.profileRepository,
                )
            }
        },
    )
    val state by vm.state.collectAsStateWithLifecycle()

    // Keyed on Unit, so start runs each time the route enters composition, including after
    // activity recreation, while the same view model survives.
    LaunchedEffect(Unit) { vm.start() }

    LaunchedEffect(Unit) {
        // collect suspends for as long as the effect lives, so events are handled only while this
        // route is composed.
        vm.events.collect { event ->
            when (event) {
                is AccountsEvent.Activated -> {
                    // Selected account is active: show its login and re-root.
                    Toast.makeText(context, context.getString(R.string.accounts_active_fmt, event.login), Toast.LENGTH_SHORT).show()
                    // The Toast is shown before navigation, using the context captured above.
                    actions.switchAccount()
                }
                is AccountsEvent.SwitchedAfterLogout -> {
                    Toast.makeText(context, context.getString(R.string.accounts_switched_fmt, event.login), Toast.LENGTH_SHORT).show()
                    actions.switchAccount()
                }
                AccountsEvent.GoToLogin -> actions.goToLogin()
                AccountsEvent.AccountAdded -> Toast.makeText(context, context.getString(R.string.accounts_added), Toast.LENGTH_SHORT).show()
                // Server message if present, otherwise the generic login failure text.
                is AccountsEvent.AddFailed -> Toast.makeText(context, event.message ?: context.getString(R.string.accounts_login_failed), Toast.LENGTH_LONG).show()
                AccountsEvent.AddErrorProcessing -> Toast.makeText(context, context.getString(R.string.error_server_response), Toast.LENGTH_LONG).show()
            }
        }
    }

    AccountsScreen(
        accounts = state.accounts,
        isValidating = state.isValidatingAccounts,
        onBack = { actions.back() },
        onSwitch = { vm.switchTo(it) },
        onLogout = { confirmLogout(context, vm, it) },
        onAddAccount = { vm.openAddSheet() },
    )

    // Visibility comes only from state, so dismissal must go through dismissAddSheet to clear the
    // flag.
    if (state.addSheetVisible) {
        AddAccountSheet(
            isLoading = state.addLoading,
            onLogin = { login, password -> vm.addAccount(login, password) },
            onDismiss = { vm.dismissAddSheet() },
        )
    }
}

/**
 * The view model sees no logout request until the user confirms, and the cancel button just closes
 * the dialog.
 */
private fun confirmLogout(context: Context, vm: AccountsViewModel, login: String) {
    AlertDialog.Builder(context)
        .setTitle(context.getString(R.string.accounts_logout))
        .setMessage(context.getString(R.string.accounts_logout_confirm_fmt, login))
        .setNegativeButton(context.getString(R.string.common_cancel), null)
        .setPositiveButton(context.getString(R.string.action_logout)) { _, _ -> vm.performLogout(login) }
        .show()
}
