/*
 * Connects the registration screen to a RegistrationViewModel built from the application's
 * container. It renders the model's state and sends user input back to it. State is collected with
 * lifecycle awareness into RegistrationScreen's parameters, and each input callback is a method
 * reference on the model. A LaunchedEffect collects the model's one-off events: messages become
 * toasts, long for errors and short otherwise, while Registered calls onAccountStatus. The links
 * to the three legal documents open through an ACTION_VIEW intent.
 */
package com.galvetor.android.feature.auth.registration

import android.content.Context
import android.content.Intent
import android.net.Uri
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

@Composable
fun RegistrationRoute(onAccountStatus: () -> Unit) {
    val context = LocalContext.current
    // This cast throws ClassCastException unless the app's Application class is
    // GalveTorApplication.
    val application = context.applicationContext as GalveTorApplication
    // The factory is rebuilt on every recomposition, but viewModel returns the instance already
    // stored for this owner, so the initializer runs only when no model exists yet.
    val factory = viewModelFactory {
        initializer {
            RegistrationViewModel(
                application,
                application.container.sessionManager,
                application.container.authRepository
            )
        }
    }
    val model: RegistrationViewModel = viewModel(factory = factory)
    val state by model.state.collectAsStateWithLifecycle()
    // Keyed on Unit, so collection starts once and is not restarted by recomposition; it is
    // cancelled when the composable leaves composition.
    LaunchedEffect(Unit) {
        model.events.collect { event ->
            when (event) {
                is RegistrationEvent.ShowMessage -> {
                    Toast.makeText(
                        context,
                        event.text,
                        if (event.isError) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
                    ).show()
                }
                RegistrationEvent.Registered -> onAccountStatus()
            }
        }
    }
    RegistrationScreen(
        login = state.login,
        onLoginChange = model::onLoginChanged,
        loginHintText = state.loginMessage,
        loginHintKind = state.loginHint,
        email = state.email,
        onEmailChange = model::onEmailChanged,
        emailHintText = state.emailMessage,
        emailHintKind = state.emailHint,
        password = state.password,
        onPasswordChange = model::onPasswordChange,
        passwordError = state.passwordMessage,
        confirmPassword = state.confirmPassword,
        onConfirmChange = model::onConfirmChange,
        confirmError = state.confirmMessage,
        buttonEnabled = state.buttonEnabled,
        onRegister = model::onRegisterClicked,
        onTermsOfUse = { openUrl(context, "https://docs.app.example/Doc/TermsOfUse") },
        onPrivacyPolicy = { openUrl(context, "https://docs.app.example/Doc/PrivacyPolicy") },
        onPlatformTerms = { openUrl(context, "https://docs.app.example/Doc/PlatformTerms") }
    )
}

private fun openUrl(context: Context, url: String) {
    // startActivity throws ActivityNotFoundException when no installed app can handle the URL.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
