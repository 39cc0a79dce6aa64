package com.galvetor.android.feature.auth.login

/**
 * LoginScreen 일회성 이벤트.
 */
internal sealed interface LoginEvent {
    /** 메시지 표시. long=true 면 길게 표시. */
    data class ShowMessage(val text: String, val long: Boolean) : LoginEvent

    /** 상태 화면으로 진입. */
    data object ProceedToStatus : LoginEvent

    /** 메인 화면으로 진입. */
    data object ProceedToMain : LoginEvent
}
