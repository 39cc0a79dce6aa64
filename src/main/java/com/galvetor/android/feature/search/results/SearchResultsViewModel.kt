/*
 * Runs one fixed search query and turns the results into screen state: a short preview of matching
 * users and a paged list of matching posts. Both requests go through the repository with the
 * session's login and token, and the results are merged into one StateFlow that the UI observes.
 * Errors that carry no code are sent once through an event channel instead of changing state.
 * Posts are paged by calling loadMorePosts repeatedly, and private counters stop overlapping or
 * pointless requests.
 */
package com.galvetor.android.feature.search.results

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galvetor.android.core.data.session.SessionManager
import com.galvetor.android.core.network.ApiResult
import com.galvetor.android.feature.search.data.SearchRepository
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SearchResultsViewModel(
    private val query: String,
    private val repo: SearchRepository,
    private val session: SessionManager,
) : ViewModel() {

    /**
     * Starts with empty lists and all flags false, so no "no results" message shows before a load
     * completes.
     */
    private val _state = MutableStateFlow(SearchResultsUiState())
    val state: StateFlow<SearchResultsUiState> = _state.asStateFlow()

    /**
     * Events go through a buffered channel, so each one is delivered once and not replayed like
     * state, and trySend does not suspend.
     */
    private val _events = Channel<SearchResultsEvent>(Channel.BUFFERED)
    val events: Flow<SearchResultsEvent> = _events.receiveAsFlow()

    fun loadUsers() {
        // With no login or token, this returns without changing state or sending an event.
        val login = session.login ?: return
        val token = session.authToken ?: return
        viewModelScope.launch {
            when (
                val r = repo.searchUsers(
                    login = login,
                    authToken = token,
                    query = query,
                    count = USERS_LIMIT,
                    skip = 0,
                )
            ) {
                is ApiResult.Success -> {
                    if (r.data.isEmpty()) {
                        // Only the flag changes, so any users already in state stay in the list.
                        _state.update { it.copy(noUsers = true) }
                    } else {
                        _state.update {
                            it.copy(
                                users = r.data,
                                showMoreUsers = r.data.size >= USERS_LIMIT,
                                noUsers = false,
                            )
                        }
                    }
                }
                is ApiResult.Error -> {
                    // An error with no code is reported as an event, while an error with a code is
                    // shown as an empty result.
                    if (r.code == null) {
                        _events.trySend(SearchResultsEvent.UsersLoadError)
                    } else {
                        _state.update { it.copy(noUsers = true) }
                    }
                }
            }
        }
    }

    // Pagination state
    private var postsSkip = 0
    /**
     * Turns false after a short page, so later calls return right away.
     */
    private var hasMorePosts = true
    /**
     * Stops a second request from starting while one is still running.
     */
    private var isLoadingPosts = false

    fun loadMorePosts() {
        if (isLoadingPosts || !hasMorePosts) return
        // Set before the session checks, so each early return below must clear it, or paging would
        // stay blocked.
        isLoadingPosts = true

        val login = session.login ?: run {
            isLoadingPosts = false
            return
        }
        val token = session.authToken ?: run {
            isLoadingPosts = false
            return
        }

        viewModelScope.launch {
            when (
                val r = repo.searchPosts(
                    login = login,
                    authToken = token,
                    query = query,
                    count = POSTS_PER_PAGE,
                    skip = postsSkip,
                )
            ) {
                is ApiResult.Success -> {
                    if (r.data.isNotEmpty()) {
                        _state.update { it.copy(posts = it.posts + r.data) }
                        // The offset grows by the number of posts received: pages of 30 and then
                        // 12 give a skip of 42.
                        postsSkip += r.data.size
                    }
                    // A full page means more posts may follow
                    hasMorePosts = r.data.size >= POSTS_PER_PAGE
                    // Worked out from the whole accumulated list, so an empty later page does not
                    // hide posts already shown.
                    _state.update { it.copy(noPosts = it.posts.isEmpty()) }
                    isLoadingPosts = false
                }
                is ApiResult.Error -> {
                    if (r.code == null) {
                        _events.trySend(SearchResultsEvent.PostsLoadError)
                    } else {
                        // hasMorePosts stays as it was, so the next call asks for the same offset
                        // again.
                        _state.update { it.copy(noPosts = it.posts.isEmpty()) }
                    }
                    isLoadingPosts = false
                }
            }
        }
    }
}

/**
 * Sent as the page size and also used as the full-page test.
 */
private const val POSTS_PER_PAGE = 30

/**
 * Size of the users preview and the threshold for showMoreUsers.
 */
private const val USERS_LIMIT = 3
