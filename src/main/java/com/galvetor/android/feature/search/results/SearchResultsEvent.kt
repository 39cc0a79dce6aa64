/*
 * One-off search failures, split by whether users or posts failed loading.
 */
package com.galvetor.android.feature.search.results

sealed interface SearchResultsEvent {
    data object UsersLoadError : SearchResultsEvent
    data object PostsLoadError : SearchResultsEvent
}
