/*
 * Same three-way sealed shape as the login response, but the parsed body has no login field.
 */
package com.galvetor.android.feature.auth.data

sealed interface AccountRegisterResponse {
    data class Parsed(
        val status: String?,
        val message: String?,
        val authToken: String?,
        val accountStatus: String?,
        val role: String?,
    ) : AccountRegisterResponse

    data class NetworkError(val message: String) : AccountRegisterResponse

    data object ParseError : AccountRegisterResponse
}
