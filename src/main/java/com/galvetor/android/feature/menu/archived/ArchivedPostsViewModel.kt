package com.galvetor.android.feature.menu.archived

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galvetor.android.core.data.session.SessionManager
import com.galvetor.android.core.network.ApiResult
import com.galvetor.android.feature.menu.data.MenuRepository
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Posts fetched per page. */
private const val POSTS_PER_PAGE = 50

/**
 * Holds the account's archived posts, loading them a page at a time through the grid's
 * infinite scroll. The id of the last loaded post is the cursor for the next page.
 */
class ArchivedPostsViewModel(
    private val repository: MenuRepository,
    private val session: SessionManager,
) : ViewModel() {

    private val _state = MutableStateFlow(ArchivedPostsUiState())
    val state: StateFlow<ArchivedPostsUiState> = _state.asStateFlow()

    private val _events = Channel<ArchivedPostsEvent>(Channel.BUFFERED)
    val events: Flow<ArchivedPostsEvent> = _events.receiveAsFlow()

    /**
     * Zero requests the first page. The cursor moves only when a page returns posts.
     */
    private var lastPostId = 0
    private var hasMore = true

    fun loadMore() {
        // No request while one is running or once a short page has been seen.
        if (_state.value.isLoading || !hasMore) return
        val login = session.login
        val token = session.authToken
        if (login == null || token == null) {
            // Without credentials the loading flag stays clear, so a later call can try again.
            _events.trySend(ArchivedPostsEvent.AuthRequired)
            return
        }

        // The loading flag is set before the coroutine starts, so a second call made right away
        // returns early.
        _state.update { it.copy(isLoading = true) }
        viewModelScope.launch {
            when (val result = repository.getArchivedPosts(login, token, POSTS_PER_PAGE, lastPostId)) {
                is ApiResult.Success -> {
                    val page = result.data
                    // An empty page leaves the list and the cursor unchanged.
                    val posts = when (val last = page.lastOrNull()) {
                        null -> _state.value.posts
                        else -> _state.value.posts + page.also { lastPostId = last.postId }
                    }
                    // Only a full page asks for more. A page of 50 keeps paging, while 49 or 0
                    // stops it for good.
                    hasMore = page.size >= POSTS_PER_PAGE
                    _state.update { it.copy(posts = posts, isLoading = false) }
                    // Empty only when nothing has been loaded at all.
                    if (posts.isEmpty()) _events.trySend(ArchivedPostsEvent.Empty)
                }
                is ApiResult.Error ->  {
                    _state.update { it.copy(isLoading = false) }
                    // A null code raises LoadError. Any code raises ServerError.
                    when (result.code) {
                        null -> _events.trySend(ArchivedPostsEvent.LoadError(result.message))
                        else -> _events.trySend(ArchivedPostsEvent.ServerError(result.message))
                    }
                }
            }
        }
    }
}
