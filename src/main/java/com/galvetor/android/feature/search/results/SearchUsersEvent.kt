/*
 * Events for one-shot user-search failures: load errors and data-processing errors.
 */
package com.galvetor.android.feature.search.results

sealed interface SearchUsersEvent {
    data object UsersLoadError : SearchUsersEvent
    data object ProcessDataError : SearchUsersEvent
}
