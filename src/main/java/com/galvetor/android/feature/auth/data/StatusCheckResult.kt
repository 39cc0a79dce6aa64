package com.galvetor.android.feature.auth.data

/**
 * Result of an account status lookup.
 */
sealed interface StatusCheckResult {
    /** Lookup succeeded; carries accountStatus and role. */
    data class Ok(val accountStatus: String, val role: String) : StatusCheckResult

    /** Error response; carries [message] and [code]. */
    data class Error(val message: String, val code: Int) : StatusCheckResult

    /** The response data could not be read. */
    data object BadData : StatusCheckResult
}
