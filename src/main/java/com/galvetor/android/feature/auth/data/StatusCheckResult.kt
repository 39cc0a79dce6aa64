package com.galvetor.android.feature.auth.data

/**
 * 인증 상태 조회 결과.
 */
sealed interface StatusCheckResult {
    /** 조회 성공. accountStatus 와 role 을 전달. */
    data class Ok(val accountStatus: String, val role: String) : StatusCheckResult

    /** 실패 응답. [message] 와 [code] 를 전달. */
    data class Error(val message: String, val code: Int) : StatusCheckResult

    /** 응답 데이터를 해석할 수 없음. */
    data object BadData : StatusCheckResult
}
