package com.galvetor.android.feature.menu.archived

/**
 * One-shot events of the archived posts screen.
 */
sealed interface ArchivedPostsEvent {
    /** Authentication is required. */
    data object AuthRequired : ArchivedPostsEvent

    /**
     * A data object, so every Empty is one instance and compares equal.
     */
    data object Empty : ArchivedPostsEvent

    /** Message text returned by the server. */
    data class ServerError(val text: String) : ArchivedPostsEvent

    /** Why the load failed. */
    data class LoadError(val detail: String) : ArchivedPostsEvent
}
