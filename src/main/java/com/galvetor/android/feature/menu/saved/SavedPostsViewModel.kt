/*
 * Loads the signed-in user's saved posts page by page and exposes them as a StateFlow. One-off
 * outcomes go out through a buffered channel that is read as a Flow. Each loadMore call asks the
 * repository for up to POSTS_PER_PAGE posts from the lastPostId cursor, appends them and moves the
 * cursor to the last returned post. The isLoading and hasMore flags keep one request in flight and
 * stop paging after a short page.
 */
package com.galvetor.android.feature.menu.saved

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.galvetor.android.core.data.session.SessionManager
import com.galvetor.android.core.network.ApiResult
import com.galvetor.android.feature.menu.data.MenuRepository

import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update

private const val POSTS_PER_PAGE = 50

// Saved posts — infinite scroll (lastPostId cursor), only for the user's own account
class SavedPostsViewModel(
    private val repository: MenuRepository,
    private val session: SessionManager,
) : ViewModel() {

    private val _state = MutableStateFlow(SavedPostsUiState())
    val state: StateFlow<SavedPostsUiState> = _state.asStateFlow()

    private val _events = Channel<SavedPostsEvent>(Channel.BUFFERED)
    val events: Flow<SavedPostsEvent> = _events.receiveAsFlow()

    /**
     * Sent as startPostId: 0 on the first request, then the postId of the last post received.
     */
    private var lastPostId = 0
    /**
     * Becomes false after a short page and is never reset here, so later calls return at once.
     */
    private var hasMore = true

    // Loads the next page
    fun loadMore() {
        // isLoading is set before the coroutine starts, so an immediate second call stops here.
        if (_state.value.isLoading || !hasMore) return

        val login = session.login
        val token = session.authToken
        if ((login == null) || (token == null)) {
            _events.trySend(SavedPostsEvent.AuthRequired)
            return
        }

        _state.update { it.copy(isLoading = true) }
        viewModelScope.launch {
            when (
                val result = repository.getSavedPosts(
                    login = login,
                    authToken = token,
                    count = POSTS_PER_PAGE,
                    startPostId = lastPostId,
                )
            ) {
                is ApiResult.Success -> {
                    val newPosts = result.data
                    // Track the last received postId and append to the saved list
                    val merged = if (newPosts.isEmpty()) {
                        _state.value.posts
                    } else {
                        lastPostId = newPosts.last().postId
                        _state.value.posts + newPosts
                    }
                    // Example: a page of 50 keeps paging, while 37 or an empty page ends it.
                    hasMore = newPosts.size >= POSTS_PER_PAGE
                    _state.update { it.copy(posts = merged, isLoading = false) }
                    if (merged.isEmpty()) {
                        _events.trySend(SavedPostsEvent.Empty)
                    }
                }
                is ApiResult.Error -> {
                    _state.update { it.copy(isLoading = false) }
                    when {
                        // A non-null code is reported as ServerError, otherwise as LoadError.
                        result.code != null ->
                            _events.trySend(SavedPostsEvent.ServerError(result.message))
                        else ->
                            _events.trySend(SavedPostsEvent.LoadError(result.message))
                    }
                }
            }
        }
    }
}
