package com.galvetor.android.feature.auth.login

/**
 * LoginScreen 일회성 이벤트.
 */
sealed interface LoginEvent {
    /** 메시지 표시. isError=true 면 길게 표시. */
    data class ShowMessage(val text: String, val isError: Boolean) : LoginEvent

    /** 상태 화면으로 진입. */
    data object ProceedToStatus : LoginEvent

    /** 메인 화면으로 진입. */
    data object ProceedToMain : LoginEvent
}
