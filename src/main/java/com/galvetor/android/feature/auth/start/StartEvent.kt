package com.galvetor.android.feature.auth.start

// 시작 화면에서 발생하는 이동 이벤트
sealed interface StartEvent {
    /**
     * Events carry no payload, so each is one shared instance.
     */
    data object EnterMain : StartEvent

    data object Login : StartEvent

    data object AccountStatus : StartEvent
}
