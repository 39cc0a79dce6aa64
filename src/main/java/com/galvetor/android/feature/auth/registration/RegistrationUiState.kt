package com.galvetor.android.feature.auth.registration

/**
 * A fresh state has empty inputs, no hint or error texts, neutral hint kinds and an enabled
 * button.
 */
data class RegistrationUiState(
    val login: String = "",
    val email: String = "",
    val password: String = "",
    val confirmPassword: String = "",
    val loginMessage: String? = null,
    val loginHint: AuthHint = AuthHint.NEUTRAL,
    val emailMessage: String? = null,
    val emailHint: AuthHint = AuthHint.NEUTRAL,
    val passwordMessage: String? = null,
    val confirmMessage: String? = null,
    /** True while the register button is enabled, false while a request runs. */
    val buttonEnabled: Boolean = true,
)
