/*
 * Defines one-shot wall notices: no posts, a load failure, or server-supplied message text.
 */
package com.galvetor.android.feature.feed.globalwall

sealed interface GlobalWallEvent {
    data object PostsEmpty : GlobalWallEvent
    data class LoadError(val detail: String) : GlobalWallEvent
    data class ServerError(val text: String) : GlobalWallEvent
}
