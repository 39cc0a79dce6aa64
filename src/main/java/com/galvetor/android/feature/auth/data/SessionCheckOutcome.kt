package com.galvetor.android.feature.auth.data

/**
 * 세션 확인 결과 분류.
 *
 *  - [Valid] — 토큰이 유효. accountStatus + role 을 함께 전달.
 *  - [Reject] — 세션 무효.
 *  - [Retry] — 이번 확인 결과가 불확실. 다시 확인한다.
 */
sealed interface SessionCheckOutcome {
    /**
     * Neither string is checked here, so even an empty value is accepted.
     */
    data class Valid(val accountStatus: String, val role: String) : SessionCheckOutcome
    data object Reject : SessionCheckOutcome
    data object Retry : SessionCheckOutcome
}
