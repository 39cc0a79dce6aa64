/*
 * Outcomes the blacklist screen shows once as toasts; ServerError carries text displayed as is.
 */
package com.galvetor.android.feature.menu.blacklist

sealed interface BlacklistEvent {
    data object LoadError : BlacklistEvent
    data object Blocked : BlacklistEvent
    data object Unblocked : BlacklistEvent
    data class ServerError(val text: String) : BlacklistEvent
}
