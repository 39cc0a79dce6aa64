package com.galvetor.android.feature.auth.registration

/**
 * A fresh state has empty inputs, no hint or error texts, neutral hint kinds and an enabled
 * button.
 */
internal data class RegistrationUiState(
    val login: String = "",
    val email: String = "",
    val password: String = "",
    val confirmPassword: String = "",
    val loginHintText: String? = null,
    val loginHintKind: AuthHint = AuthHint.NEUTRAL,
    val emailHintText: String? = null,
    val emailHintKind: AuthHint = AuthHint.NEUTRAL,
    val passwordError: String? = null,
    val confirmError: String? = null,
    val buttonEnabled: Boolean = true,
)
