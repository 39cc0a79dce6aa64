/*
 * Connects the login screen to a LoginViewModel built from the application's container, mapping
 * its state onto LoginScreen parameters and its one-off events to toasts or navigation callbacks.
 * The create-account and forgot-password links skip the view model and call the caller's lambdas
 * directly.
 */
package com.galvetor.android.feature.auth.login

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.viewModelFactory
import com.galvetor.android.GalveTorApplication

@Composable
fun LoginRoute(
    onEnterMain: () -> Unit,
    onAccountStatus: () -> Unit,
    onRegistration: () -> Unit,
    onPasswordRecovery: () -> Unit,
) {
    val context = LocalContext.current
    // Throws ClassCastException unless the app's Application class is GalveTorApplication.
    val application = context.applicationContext as GalveTorApplication
    // A new factory is made on each recomposition, but viewModel() uses it only when no
    // LoginViewModel exists yet in the current ViewModelStoreOwner; otherwise the existing
    // instance is returned.
    val factory = viewModelFactory {
        addInitializer(LoginViewModel::class) {
            LoginViewModel(application, application.container.sessionManager, application.container.authRepository)
        }
    }
    val viewModel: LoginViewModel = androidx.lifecycle.viewmodel.compose.viewModel(factory = factory)
    // Collects only while the lifecycle is at least STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // The constant key starts collection once on entering composition and cancels it on leaving.
    LaunchedEffect(Unit) {
        viewModel.events.collect { event ->
            when (event) {
                is LoginEvent.ShowMessage -> Toast.makeText(
                    context,
                    event.text,
                    if (event.isError) Toast.LENGTH_LONG else Toast.LENGTH_SHORT,
                ).show()
                LoginEvent.ProceedToMain -> onEnterMain()
                LoginEvent.ProceedToStatus -> onAccountStatus()
            }
        }
    }

    LoginScreen(
        login = state.login,
        onLoginChange = viewModel::onLoginChange,
        loginError = state.loginError,
        password = state.password,
        onPasswordChange = viewModel::onPasswordChange,
        passwordError = state.passwordError,
        buttonEnabled = state.buttonEnabled,
        onLoginClick = viewModel::onLoginClicked,
        onForgotPassword = onPasswordRecovery,
        onCreateAccount = onRegistration,
    )
}
