/*
 * Pages the global wall feed into a StateFlow of posts and sends one-off outcomes through a
 * buffered channel that the UI reads as a flow. Each loadMore call fetches one page after the last
 * post ID seen and appends it. The page size then decides whether more pages remain, and two flags
 * stop overlapping or pointless requests.
 */
package com.galvetor.android.feature.feed.globalwall

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galvetor.android.core.data.model.Post
import com.galvetor.android.core.network.ApiResult
import com.galvetor.android.feature.feed.data.FeedRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

private const val POSTS_PER_PAGE = 21

class GlobalWallViewModel(private val repo: FeedRepository) : ViewModel() {

    private val _posts = MutableStateFlow<List<Post>>(emptyList())
    val posts: StateFlow<List<Post>> = _posts.asStateFlow()

    private val _events = Channel<GlobalWallEvent>(Channel.BUFFERED)
    val events = _events.receiveAsFlow()

    private var isLoading = false
    private var hasMorePosts = true
    /**
     * Cursor for the next page: 0 before the first load, then the postId of the last post
     * received.
     */
    private var lastPostId = 0

    fun loadMore() {
        if (isLoading || !hasMorePosts) return
        isLoading = true

        viewModelScope.launch {
            when (val r = repo.getGlobalWall(lastPostId, POSTS_PER_PAGE, 0)) {
                is ApiResult.Success -> {
                    val posts = r.data
                    if (posts.isNotEmpty()) {
                        // Assigns a new, longer list, so collectors of posts see the change.
                        _posts.value += posts
                        lastPostId = posts.last().postId
                    }
                    // A short page ends paging. A full page of 21 keeps it open, while 15 or 0
                    // closes it, and every later call then returns at once.
                    hasMorePosts = posts.size >= POSTS_PER_PAGE
                    isLoading = false

                    if (_posts.value.isEmpty()) {
                        _events.trySend(GlobalWallEvent.PostsEmpty)
                    }
                }
                is ApiResult.Error -> {
                    isLoading = false
                    // hasMorePosts is left as it was, so a later call can retry. An error with a
                    // null code becomes LoadError, and any other becomes ServerError.
                    when (r.code) {
                        null -> _events.trySend(GlobalWallEvent.LoadError(r.message))
                        else -> _events.trySend(GlobalWallEvent.ServerError(r.message))
                    }
                }
            }
        }
    }
}
