package com.galvetor.android.feature.auth.passwordrecovery

/** The typed login or e-mail; sending is true while a request runs. */
data class PasswordRecoveryUiState(
    val login: String = "",
    val sending: Boolean = false,
)
