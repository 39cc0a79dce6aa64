/*
 * Sealed outcome of an account status check: valid with optional status and role, unauthorized, or
 * unknown.
 */
package com.galvetor.android.feature.auth.data

sealed interface AccountStatusOutcome {
    data class Valid(
        val accountStatus: String?,
        val role: String?,
    ) : AccountStatusOutcome

    data object Unauthorized : AccountStatusOutcome

    data object Unknown : AccountStatusOutcome
}
