package com.galvetor.android.feature.menu.saved

/**
 * One-shot signals out of the saved-posts load that the UI must act on.
 */
sealed interface SavedPostsEvent {
    /** The session is no longer valid; the user has to log in again. */
    data object AuthRequired : SavedPostsEvent

    /** Server error, carrying the server's own text. */
    data class ServerError(val text: String) : SavedPostsEvent

    /** The load failed; carries a detail of the failure. */
    data class LoadError(val detail: String) : SavedPostsEvent

    /** The saved list loaded fine but is empty. */
    data object Empty : SavedPostsEvent
}
