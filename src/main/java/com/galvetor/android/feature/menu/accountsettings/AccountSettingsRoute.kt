/*
 * Builds the account settings screen by obtaining a view model wired to the application's
 * container, collecting its state, turning the login check into a status text and kind, and
 * passing state and callbacks into AccountSettingsScreen. Two effects keyed on Unit run when the
 * route enters composition: one loads settings, and the other sends one-shot events to a collector
 * that shows toasts. On API 33 and above, saving first requests POST_NOTIFICATIONS when a push
 * toggle is on and the permission is missing. It then calls saveSettings at once, without waiting
 * for the permission result. A denial without rationale shows a hint and opens the app's system
 * settings page.
 */
package com.galvetor.android.feature.menu.accountsettings

import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galvetor.android.GalveTorApplication
import com.galvetor.android.R
import com.galvetor.android.navigation.AppActions

@Composable
fun AccountSettingsRoute(actions: AppActions) {
    val context = LocalContext.current
    // Throws ClassCastException if the application class is not GalveTorApplication.
    val app = context.applicationContext as GalveTorApplication
    val container = app.container
    // The initializer runs only when the current ViewModelStoreOwner holds no instance yet, so
    // recompositions and configuration changes reuse the same view model and the same
    // repositories.
    val viewModel: AccountSettingsViewModel = viewModel(
        initializer = {
            AccountSettingsViewModel(
                menu = container.menuRepository,
                auth = container.authRepository,
                session = container.sessionManager,
            )
        },
    )
    // Collection pauses while the lifecycle is below STARTED, so the screen shows the last state
    // it received until collection resumes.
    val screenState by viewModel.state.collectAsStateWithLifecycle()

    // Android 13+: POST_NOTIFICATIONS is requested on save when at least one push toggle is on.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (!granted) {
            // Denied with no rationale to show → send the user to the app's system settings.
            val activity = context as? AppCompatActivity
            // If the context is not an AppCompatActivity, the cast yields null and a denial does
            // nothing. Otherwise the toast and settings redirect happen only when the system
            // reports that no rationale should be shown.
            if (activity != null && !activity.shouldShowRequestPermissionRationale(
                    android.Manifest.permission.POST_NOTIFICATIONS,
                )
            ) {
                android.widget.Toast.makeText(
                    context,
                    context.getString(R.string.acc_notif_permission_hint),
                    android.widget.Toast.LENGTH_LONG,
                ).show()
                val intent = android.content.Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                ).apply {
                    // This builds a "package:" URI with this app's package name, so the settings
                    // screen opens on this app's own details page.
                    data = android.net.Uri.fromParts("package", context.packageName, null)
                }
                context.startActivity(intent)
            }
        }
    }

    // With the Unit key, recomposition does not restart the load; it runs again only if the route
    // leaves composition and comes back.
    LaunchedEffect(Unit) { viewModel.loadSettings() }
    // The collect call suspends for as long as the effect is alive, so events are handled only
    // while this route is composed.
    LaunchedEffect(Unit) { viewModel.events.collect(EventCollector(context)) }

    // None maps to null, meaning no status text is passed; every other state maps to a string
    // resource.
    val loginStatusText = when (screenState.loginCheck) {
        LoginCheck.None -> null
        LoginCheck.Checking -> context.getString(R.string.acc_login_checking)
        LoginCheck.Available -> context.getString(R.string.acc_login_available)
        LoginCheck.Taken -> context.getString(R.string.acc_login_taken)
        LoginCheck.TooShort -> context.getString(R.string.acc_login_min)
    }
    // Checking shares the neutral kind with None, so a check that is still running is never styled
    // as an error.
    val loginStatusKind = when (screenState.loginCheck) {
        LoginCheck.None, LoginCheck.Checking -> LoginStatusKind.Neutral
        LoginCheck.Available -> LoginStatusKind.Success
        LoginCheck.Taken, LoginCheck.TooShort -> LoginStatusKind.Error
    }

    AccountSettingsScreen(
        loginText = screenState.loginText,
        onLoginChange = viewModel::onLoginChange,
        loginStatusText = loginStatusText,
        loginStatusKind = loginStatusKind,
        showConfirm = screenState.loginAvailable,
        confirmEnabled = screenState.confirmEnabled,
        onConfirmLogin = viewModel::changeLogin,
        toggles = screenState.toggles,
        onTogglesChange = viewModel::onTogglesChange,
        saveEnabled = screenState.saveEnabled,
        onSave = {
            // Ask for the notification permission before saving if a push toggle is on.
            checkNotificationPermissionIfNeeded(context, notificationPermissionLauncher, screenState)
            viewModel.saveSettings()
        },
        sessionsLoading = screenState.loading,
        sessions = screenState.sessions,
        onRevoke = viewModel::revokeSession,
        onBack = { actions.back() },
    )
}

private fun checkNotificationPermissionIfNeeded(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    screenState: AccountSettingsUiState,
) {
    // API 33 is Android 13, the first release where POST_NOTIFICATIONS is a runtime permission, so
    // older versions skip the check.
    if (android.os.Build.VERSION.SDK_INT < 33) return
    val toggles = screenState.toggles
    val anyEnabled =
        toggles.pushFollowers || toggles.pushReactions ||
            toggles.pushRecommendations || toggles.pushMessages
    // If all four push toggles are off, no permission is needed and no dialog appears.
    if (!anyEnabled) return
    val granted = ContextCompat.checkSelfPermission(
        context,
        android.Manifest.permission.POST_NOTIFICATIONS,
    ) == PackageManager.PERMISSION_GRANTED
    if (!granted) {
        launcher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
    }
}
