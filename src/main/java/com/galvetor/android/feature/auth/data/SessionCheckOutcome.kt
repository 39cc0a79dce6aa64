package com.galvetor.android.feature.auth.data

/**
 * Result of a session check.
 *
 *  - [Valid] — the token is valid; carries accountStatus and role.
 *  - [Reject] — the session is invalid.
 *  - [Retry] — this check was inconclusive; check again.
 */
sealed interface SessionCheckOutcome {
    /**
     * Neither string is checked here, so even an empty value is accepted.
     */
    data class Valid(val accountStatus: String, val role: String) : SessionCheckOutcome
    data object Reject : SessionCheckOutcome
    data object Retry : SessionCheckOutcome
}
