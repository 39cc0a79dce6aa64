package com.galvetor.android.feature.auth.registration

/**
 * One-shot events for RegistrationRoute, handled once rather than kept in screen state.
 */
internal sealed interface RegistrationEvent {
    data class ShowMessage(val text: String, val long: Boolean) : RegistrationEvent
    data object Registered : RegistrationEvent
}
