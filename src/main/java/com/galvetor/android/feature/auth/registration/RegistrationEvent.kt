/*
 * One-off signals from the view model: a message to show, or completed registration.
 */
package com.galvetor.android.feature.auth.registration

sealed interface RegistrationEvent {
    data class ShowMessage(val text: String, val isError: Boolean) : RegistrationEvent
    data object Registered : RegistrationEvent
}
