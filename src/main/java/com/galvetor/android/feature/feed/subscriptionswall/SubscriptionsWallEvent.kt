/*
 * One-off outcomes of the subscriptions wall. Only ServerError carries text, and failed reaction
 * adds and removes are reported separately.
 */
package com.galvetor.android.feature.feed.subscriptionswall

sealed interface SubscriptionsWallEvent {
    data object Empty : SubscriptionsWallEvent
    data object LoadError : SubscriptionsWallEvent
    data object Unauthorized : SubscriptionsWallEvent
    data class ServerError(val text: String) : SubscriptionsWallEvent
    data object ReactionAddFailed : SubscriptionsWallEvent
    data object ReactionRemoveFailed : SubscriptionsWallEvent
}
