/*
 * One-shot outcomes of a password recovery request, consumed by the route's collector.
 */
package com.galvetor.android.feature.auth.passwordrecovery

sealed interface PasswordRecoveryEvent {
    data object Sent : PasswordRecoveryEvent
    data object EmptyLogin : PasswordRecoveryEvent
    data class ShowError(val text: String) : PasswordRecoveryEvent
}
