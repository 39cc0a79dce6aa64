/*
 * Exposes a growing list of recommended posts as a StateFlow and one-off outcomes (login required,
 * empty result, load failures) through a buffered channel. start checks the session before the
 * first loadMore. Each loadMore is guarded by two flags, reads the login and token, then appends
 * the fetched page.
 */
package com.galvetor.android.feature.search.recommendations

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galvetor.android.core.data.model.Post
import com.galvetor.android.core.data.session.SessionManager
import com.galvetor.android.core.network.ApiResult
import com.galvetor.android.feature.feed.data.FeedRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * A page shorter than this size ends paging.
 */
private const val POSTS_PER_PAGE = 42

class RecommendationsViewModel(
    private val feedRepo: FeedRepository,
    private val session: SessionManager,
) : ViewModel() {

    private val _posts = MutableStateFlow<List<Post>>(emptyList())
    val posts: StateFlow<List<Post>> = _posts.asStateFlow()

    private val _events = Channel<RecommendationsEvent>(Channel.BUFFERED)
    val events: Flow<RecommendationsEvent> = _events.receiveAsFlow()

    private var isLoading = false
    private var hasMorePosts = true

    fun start() {
        if (!session.isSessionActive) { _events.trySend(RecommendationsEvent.LoginRequired); return }
        loadMore()
    }

    fun loadMore() {
        // isLoading is set before the coroutine starts, so repeated calls ignore each other until
        // the request returns.
        if (isLoading || !hasMorePosts) return
        isLoading = true
        // Clearing the flag on missing credentials lets a later call try again.
        val login = session.getLogin() ?: run { isLoading = false; return }
        val authToken = session.getAuthToken() ?: run { isLoading = false; return }

        viewModelScope.launch {
            when (val r = feedRepo.getRecommendedPosts(login, authToken, POSTS_PER_PAGE)) {
                is ApiResult.Success -> {
                    val newItems = r.data
                    if (newItems.isNotEmpty()) _posts.value = _posts.value + newItems
                    // For example, a page of 30 stops paging, while a full page of 42 allows
                    // another request.
                    hasMorePosts = newItems.size >= POSTS_PER_PAGE
                    isLoading = false
                    // Empty is sent only when no posts have loaded at all, not when a later page
                    // adds nothing.
                    if (_posts.value.isEmpty()) _events.trySend(RecommendationsEvent.Empty)
                }
                is ApiResult.Error -> {
                    isLoading = false
                    // A null code means no server response and maps to LoadError. hasMorePosts
                    // stays unchanged, so loadMore can retry.
                    if (r.code == null) _events.trySend(RecommendationsEvent.LoadError)
                    else _events.trySend(RecommendationsEvent.ServerError(r.message))
                }
            }
        }
    }
}
