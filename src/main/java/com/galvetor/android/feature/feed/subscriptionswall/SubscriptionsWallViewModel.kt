/*
 * Loads pages of subscription posts through the feed repository and exposes them as a state flow
 * of per-post state holders. Each request uses the session login and token, and one-off outcomes
 * go out through an event channel. The paging fields are shared by every load call, so only one
 * request runs at a time. Reactions are applied to a post's state at once, then confirmed by
 * reloading that post or rolled back on error.
 */
package com.galvetor.android.feature.feed.subscriptionswall

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galvetor.android.core.data.session.SessionManager
import com.galvetor.android.core.network.ApiResult
import com.galvetor.android.feature.feed.data.FeedRepository
import com.galvetor.android.feature.post.data.PostRepository
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * Sets both the request limit and the step for the skip offset, and a shorter page means paging
 * stops.
 */
private const val POSTS_PER_PAGE = 30

private const val HEART_REACTION = "u2764"

class SubscriptionsWallViewModel(
    private val feedRepo: FeedRepository,
    private val postRepo: PostRepository,
    private val session: SessionManager,
) : ViewModel() {

    private val _posts = MutableStateFlow<List<SubPostState>>(emptyList())
    val posts: StateFlow<List<SubPostState>> = _posts.asStateFlow()

    /**
     * trySend on a buffered channel does not suspend, and each event is delivered to a single
     * collector.
     */
    private val _events = Channel<SubscriptionsWallEvent>(Channel.BUFFERED)
    val events: Flow<SubscriptionsWallEvent> = _events.receiveAsFlow()

    private var currentSkip = 0
    private var hasMorePosts = true
    /**
     * Set before the request starts and cleared on either result, so calls that overlap a running
     * request are ignored.
     */
    private var isLoading = false
    private var initialLoadDone = false

    fun loadInitialPosts() {
        // Only the first call loads, so a refresh must call loadPosts(clear = true).
        if (initialLoadDone) return
        initialLoadDone = true
        loadPosts(clear = true)
    }

    fun loadPosts(clear: Boolean) {
        // A clear request still runs after the last page, but nothing starts while a request is in
        // flight.
        if (isLoading || (!clear && !hasMorePosts)) return
        val login = session.login
        val token = session.authToken

        if (login == null || token == null) {
            _events.trySend(SubscriptionsWallEvent.Unauthorized)
            isLoading = false
            return
        }

        isLoading = true
        if (clear) {
            currentSkip = 0
            _posts.value = emptyList()
        }

        viewModelScope.launch {
            when (val result = feedRepo.getSubscriptionsPosts(login, token, POSTS_PER_PAGE, currentSkip)) {
                is ApiResult.Success -> {
                    val newPosts = result.data
                    val statesNew = newPosts.map { SubPostState(it) }
                    _posts.value = _posts.value + statesNew
                    // The skip grows by a full page even when fewer posts arrive. For example, 12
                    // posts move the skip from 0 to 30 and set hasMorePosts to false.
                    currentSkip += POSTS_PER_PAGE
                    hasMorePosts = newPosts.size >= POSTS_PER_PAGE
                    isLoading = false

                    // This is true only when the list is still empty after this page, such as a
                    // cleared load that returned nothing.
                    if (newPosts.isEmpty() && _posts.value.isEmpty()) {
                        _events.trySend(SubscriptionsWallEvent.Empty)
                    }
                }
                is ApiResult.Error -> {
                    isLoading = false
                    val code = result.code
                    // A missing status code is reported as LoadError, and any code is reported as
                    // ServerError with the message.
                    if (code == null) {
                        // No HTTP status code
                        _events.trySend(SubscriptionsWallEvent.LoadError)
                    } else {
                        // Error response with a status code
                        _events.trySend(SubscriptionsWallEvent.ServerError(result.message))
                    }
                }
            }
        }
    }

    fun handleReactionClick(state: SubPostState, reactionCode: String) {
        val login = session.login ?: return
        val token = session.authToken ?: return
        // Clicking the reaction that is already set removes it.
        val cancel = state.userReaction == reactionCode

        // Optimistic update, reverted if the request fails
        val previousReaction = state.userReaction
        // Mutates the state object in place without emitting a new list on _posts.
        state.userReaction = if (cancel) null else reactionCode

        viewModelScope.launch {
            val result = if (cancel) {
                postRepo.removeReaction(login, token, state.post.postId)
            } else {
                postRepo.addReaction(login, token, state.post.postId, reactionCode)
            }
            when (result) {
                is ApiResult.Success -> {
                    // Replaces the optimistic value with the server's reaction and counts.
                    loadPostData(state)
                }
                is ApiResult.Error -> {
                    state.userReaction = previousReaction
                    _events.trySend(
                        if (cancel) SubscriptionsWallEvent.ReactionRemoveFailed
                        else SubscriptionsWallEvent.ReactionAddFailed
                    )
                }
            }
        }
    }

    fun reactWithHeartOnDoubleTap(state: SubPostState) {
        // A double tap only adds the reaction and never removes it.
        if (state.userReaction != HEART_REACTION) {
            handleReactionClick(state, HEART_REACTION)
        }
    }

    fun loadPostData(state: SubPostState) {
        val login = session.login ?: return
        val token = session.authToken ?: return
        viewModelScope.launch {
            val result = postRepo.getPostData(login, token, state.post.postId)
            if (result is ApiResult.Success) {
                // Errors and null data leave the state unchanged, and no event is sent.
                result.data?.let { data ->
                    state.userReaction = data.userReaction
                    state.reactionCounts = data.reactionCounts
                }
            }
        }
    }
}
