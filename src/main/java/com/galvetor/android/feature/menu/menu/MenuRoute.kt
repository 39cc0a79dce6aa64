/*
 * Shows the menu screen, using a MenuViewModel built from the application's container. Screen
 * callbacks go straight to navigation actions. Logout goes through the view model, whose events
 * are collected here, and each one ends on the login screen.
 */
package com.galvetor.android.feature.menu.menu

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.galvetor.android.GalveTorApplication
import com.galvetor.android.R
import com.galvetor.android.navigation.AppActions

@Composable
fun MenuRoute(actions: AppActions) {
    val context = LocalContext.current
    // This cast throws unless the application class is GalveTorApplication.
    val container = (context.applicationContext as GalveTorApplication).container
    // The factory is used only when no MenuViewModel is stored yet for this owner, so later
    // recompositions reuse the same instance.
    val vm: MenuViewModel = viewModel(
        factory = viewModelFactory {
            initializer { MenuViewModel(container.authRepository, container.sessionManager) }
        },
    )

    // Keyed on Unit, collection starts once on entering composition and is cancelled on leaving
    // it; recomposition does not restart it.
    LaunchedEffect(Unit) {
        vm.events.collect { event ->
            when (event) {
                is MenuEvent.LoggedOut -> {
                    Toast.makeText(
                        context,
                        event.message ?: context.getString(R.string.logout_done),
                        Toast.LENGTH_SHORT,
                    ).show()
                    actions.goToLogin()
                }
                MenuEvent.LoggedOutSilent -> actions.goToLogin()
            }
        }
    }

    // Logout is the only callback routed through the view model.
    MenuScreen(
        onBack = { actions.back() },
        onSavedPosts = { actions.openSaved() },
        onArchivedPosts = { actions.openArchived() },
        onBlacklist = { actions.openBlacklist() },
        onAccountSettings = { actions.openAccountSettings() },
        onAppSettings = { actions.openAppSettings() },
        onAbout = { actions.openAbout() },
        onSwitchAccount = { actions.openAccounts() },
        onLogout = vm::logout,
    )
}
