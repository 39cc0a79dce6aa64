/*
 * Backs a profile screen: the profile goes into one StateFlow, the user's posts are paged into a
 * second StateFlow, and one-off notices go out through a buffered channel. load() starts both
 * fetches. Follow and unfollow call loadProfile again when they finish. Paging keeps an offset, a
 * loading flag and a more-posts flag between calls, so a page is requested only when no other page
 * request is running.
 */
package com.galvetor.android.feature.profile.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.galvetor.android.core.data.model.Post
import com.galvetor.android.core.data.session.SessionManager
import com.galvetor.android.core.network.ApiResult
import com.galvetor.android.feature.profile.data.ProfileRepository

import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow

// A page shorter than this means there are no more posts to load.
private const val POSTS_PER_PAGE = 21

class ProfileViewModel(
    initialLogin: String?,
    private val repo: ProfileRepository,
    private val session: SessionManager,
) : ViewModel() {

    /**
     * Falls back to the signed-in login when no login is passed; if both are null, every loader
     * and the subscribe button return at once.
     */
    val userLogin: String? = initialLogin ?: session.login

    private val _state = MutableStateFlow(ProfileUiState())
    val state: StateFlow<ProfileUiState> = _state.asStateFlow()

    private val _posts = MutableStateFlow<List<Post>>(emptyList())
    val posts: StateFlow<List<Post>> = _posts.asStateFlow()

    /**
     * Each event is received by one collector of receiveAsFlow, and the buffer holds events sent
     * while nobody is collecting.
     */
    private val _events = Channel<ProfileEvent>(Channel.BUFFERED)
    val events: Flow<ProfileEvent> = _events.receiveAsFlow()

    private var currentOffset = 0
    private var isLoading = false
    private var hasMorePosts = true

    fun load() {
        loadProfile()
        // Posts are fetched only while the list is empty, so a repeated load() refreshes the
        // profile but keeps pages already loaded.
        if (_posts.value.isEmpty()) {
            loadPosts(clearPrevious = true)
        }
    }

    fun loadProfile() {
        val login = userLogin ?: return
        viewModelScope.launch {
            val result = repo.loadProfile(login, session.login, session.authToken)
            if (result is ApiResult.Success) {
                val data = result.data ?: return@launch
                // A failed call or null data leaves the previous state untouched; isOwnProfile
                // compares the requested login with the session login.
                _state.value = ProfileUiState(
                    login = data.login,
                    displayName = data.displayName,
                    profession = data.profession,
                    descriptionRaw = data.description,
                    avatarUrl = data.avatarUrl,
                    postsCount = data.postsCount,
                    followersCount = data.followersCount,
                    followingCount = data.followingCount,
                    isOwnProfile = login == session.login,
                    isFollowing = data.isFollowing,
                )
            }
        }
    }

    fun onSubscribeClicked() {
        val login = userLogin ?: return
        // On one's own profile the button opens profile editing instead of following.
        if (_state.value.isOwnProfile) {
            _events.trySend(ProfileEvent.EditProfile)
            return
        }
        if (_state.value.isFollowing) {
            viewModelScope.launch {
                // Nothing is sent without a signed-in session. The profile is reloaded afterwards
                // so isFollowing and the counts match the server.
                repo.unfollowUser(session.login ?: return@launch, session.authToken ?: return@launch, login)
                loadProfile()
            }
        } else {
            viewModelScope.launch {
                repo.followUser(session.login ?: return@launch, session.authToken ?: return@launch, login)
                loadProfile()
            }
        }
    }

    fun loadPosts(clearPrevious: Boolean) {
        // A refresh (clearPrevious) still runs after the last page was reached, but any call made
        // while a page request is running is dropped.
        if (isLoading || (!clearPrevious && !hasMorePosts)) return
        isLoading = true
        if (clearPrevious) { currentOffset = 0; _posts.value = emptyList() }
        // The loading flag is cleared here because no coroutine will run to clear it.
        val login = userLogin ?: run { isLoading = false; return }
        viewModelScope.launch {
            when (val result = repo.loadProfilePosts(login, currentOffset)) {
                is ApiResult.Success -> {
                    val newPosts = result.data
                    // For example, a page of 21 posts allows another request, while a page of 15
                    // stops further paging.
                    hasMorePosts = newPosts.size >= POSTS_PER_PAGE
                    if (newPosts.isNotEmpty()) {
                        currentOffset += newPosts.size
                        _posts.value = _posts.value + newPosts
                    } else if (currentOffset == 0) {
                        _events.trySend(ProfileEvent.PostsEmpty)
                    }
                    isLoading = false
                }
                is ApiResult.Error -> {
                    isLoading = false
                    // An error without a code is reported as a load failure, and one with a code
                    // carries the server message.
                    if (result.code == null)
                        _events.trySend(ProfileEvent.PostsLoadError)
                    else
                        _events.trySend(ProfileEvent.PostsServerError(result.message))
                }
            }
        }
    }
}
