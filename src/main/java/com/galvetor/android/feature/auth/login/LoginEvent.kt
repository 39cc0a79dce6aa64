package com.galvetor.android.feature.auth.login

/**
 * One-shot events of LoginScreen.
 */
sealed interface LoginEvent {
    /** Show a message; isError=true shows it longer. */
    data class ShowMessage(val text: String, val isError: Boolean) : LoginEvent

    /** Go to the status screen. */
    data object ProceedToStatus : LoginEvent

    /** Go to the main screen. */
    data object ProceedToMain : LoginEvent
}
