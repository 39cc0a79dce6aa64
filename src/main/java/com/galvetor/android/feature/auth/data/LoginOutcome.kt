/*
 * Sealed login outcome in which success holds a non-null login and token, unlike the nullable
 * fields of the parsed response.
 */
package com.galvetor.android.feature.auth.data

sealed interface LoginOutcome {
    data class Success(
        val login: String,
        val authToken: String,
        val accountStatus: String?,
        val role: String?,
    ) : LoginOutcome

    data class Failed(val message: String?) : LoginOutcome

    data class NetworkError(val message: String) : LoginOutcome

    /**
     * Carries no message, unlike the other two failure cases.
     */
    data object ProcessingError : LoginOutcome
}
