/*
 * Builds a StartViewModel from the application's container, starts it once, and turns its one-shot
 * events into the three navigation callbacks. Only the offline flag of its state reaches
 * StartScreen, so every other decision stays inside the ViewModel.
 */
package com.galvetor.android.feature.auth.start

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.galvetor.android.GalveTorApplication

@Composable
fun StartRoute(
    onEnterMain: () -> Unit,
    onAccountStatus: () -> Unit,
    onLogin: () -> Unit,
) {
    // Requires the application class to be GalveTorApplication; otherwise this cast throws
    // ClassCastException.
    val application = LocalContext.current.applicationContext as GalveTorApplication
    // The factory runs only when this owner has no StartViewModel yet, so the session manager and
    // auth repository are read from the container once, not on each recomposition.
    val viewModel: StartViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                StartViewModel(
                    app = application,
                    session = application.container.sessionManager,
                    auth = application.container.authRepository,
                )
            }
        },
    )
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Keying on Unit runs start once per entry into composition; recomposition does not call it
    // again.
    LaunchedEffect(Unit) { viewModel.start() }
    // Events are collected in their own effect, so collecting does not wait for start to finish
    // and lasts while the route is composed.
    LaunchedEffect(Unit) {
        viewModel.events.collect { event ->
            when (event) {
                StartEvent.EnterMain -> onEnterMain()
                StartEvent.AccountStatus -> onAccountStatus()
                StartEvent.Login -> onLogin()
            }
        }
    }

    StartScreen(offline = state.offline)
}
