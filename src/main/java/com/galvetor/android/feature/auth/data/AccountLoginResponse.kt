/*
 * Sealed result of a login request, so a `when` over it must handle a parsed body, a network
 * failure or a parse failure.
 */
package com.galvetor.android.feature.auth.data

sealed interface AccountLoginResponse {
    /**
     * Every field is nullable, so nothing here checks that a token or login arrived.
     */
    data class Parsed(
        val status: String?,
        val message: String?,
        val login: String?,
        val authToken: String?,
        val accountStatus: String?,
        val role: String?,
    ) : AccountLoginResponse

    data class NetworkError(val message: String) : AccountLoginResponse
    data object ParseError : AccountLoginResponse
}
