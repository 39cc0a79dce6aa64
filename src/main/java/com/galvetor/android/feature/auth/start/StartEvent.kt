package com.galvetor.android.feature.auth.start

// Navigation events of the start screen
sealed interface StartEvent {
    /**
     * Events carry no payload, so each is one shared instance.
     */
    data object EnterMain : StartEvent

    data object Login : StartEvent

    data object AccountStatus : StartEvent
}
