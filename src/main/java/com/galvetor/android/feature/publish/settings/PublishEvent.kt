/*
 * Defines the one-off events the publish settings view model sends to its screen.
 */
package com.galvetor.android.feature.publish.settings

sealed interface PublishEvent {
    data object GoToProfileReset : PublishEvent
    data class Toast(val text: String, val long: Boolean) : PublishEvent
}
