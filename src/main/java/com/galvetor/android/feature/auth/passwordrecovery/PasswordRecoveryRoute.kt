/*
 * Hosts the password recovery screen by getting a view model backed by the application's auth
 * repository and rendering its login state. One-shot events from the view model become navigation
 * or toasts.
 */
package com.galvetor.android.feature.auth.passwordrecovery

import android.widget.Toast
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

@Composable
fun PasswordRecoveryRoute(
    onSent: () -> Unit,
) {
    val context = LocalContext.current
    // Throws ClassCastException unless the application class is GalveTorApplication.
    val application = context.applicationContext as GalveTorApplication
    // The initializer runs only when no view model exists yet for this owner, so the repository is
    // read once per screen lifetime.
    val viewModel = viewModel<PasswordRecoveryViewModel>(
        factory = viewModelFactory {
            initializer {
                PasswordRecoveryViewModel(authRepository = application.container.authRepository)
            }
        },
    )
    // Collection pauses while the lifecycle is below started.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Keyed on Unit, the collector starts once on entering composition and is cancelled on leaving
    // it.
    LaunchedEffect(Unit) {
        viewModel.events.collect { event ->
            when (event) {
                PasswordRecoveryEvent.Sent -> onSent()
                // A blank login gets a fixed, short prompt, while errors show their own text for
                // longer.
                PasswordRecoveryEvent.EmptyLogin -> Toast.makeText(
                    context,
                    context.getString(R.string.recovery_enter_login),
                    Toast.LENGTH_SHORT,
                ).show()
                is PasswordRecoveryEvent.ShowError -> Toast.makeText(
                    context,
                    event.text,
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    PasswordRecoveryScreen(
        login = state.login,
        onLoginChange = { viewModel.onLoginChange(it) },
        onSend = { viewModel.onSendClicked() },
    )
}
