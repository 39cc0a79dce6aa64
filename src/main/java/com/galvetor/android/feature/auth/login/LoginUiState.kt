/*
 * Holds the login form's field text, per-field error messages and whether the submit button is
 * enabled.
 */
package com.galvetor.android.feature.auth.login

data class LoginUiState(
    val login: String = "",
    val password: String = "",
    val loginError: String? = null,
    val passwordError: String? = null,
    val buttonEnabled: Boolean = true,
)
