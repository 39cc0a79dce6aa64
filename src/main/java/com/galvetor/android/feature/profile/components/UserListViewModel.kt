/*
 * Loads the followers or followings of one profile in pages of 50 and exposes them as a growing
 * list in a state flow. Each loadMore call asks the repository for the next page using the
 * session's credentials and the current offset, then appends the users and advances the offset. A
 * failure clears the loading flag and sends a one-off event through a buffered channel that the
 * screen reads as a flow.
 */
package com.galvetor.android.feature.profile.components

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galvetor.android.core.data.session.SessionManager
import com.galvetor.android.core.network.ApiResult
import com.galvetor.android.feature.profile.data.ProfileRepository
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

private const val USERS_PER_PAGE = 50

internal class UserListViewModel(
    private val profileLogin: String,
    private val kind: UserListKind,
    private val repo: ProfileRepository,
    private val session: SessionManager,
) : ViewModel() {

    private val _state = MutableStateFlow(UserListUiState())
    val state: StateFlow<UserListUiState> = _state.asStateFlow()
    private val _events = Channel<UserListEvent>(Channel.BUFFERED)
    val events: Flow<UserListEvent> = _events.receiveAsFlow()

    /**
     * Count of users received so far, sent as the offset of the next request.
     */
    private var currentOffset = 0
    private var hasMore = true
    /**
     * Checked and set before launching, so repeated calls while a page is loading are ignored.
     */
    private var isLoading = false

    fun loadMore() {
        if (isLoading || !hasMore) return
        isLoading = true
        _state.update { it.copy(isLoading = true) }

        val login = session.login ?: ""
        val token = session.authToken ?: ""

        viewModelScope.launch {
            val result = when (kind) {
                UserListKind.Followers -> repo.loadFollowers(
                    login,
                    token,
                    profileLogin,
                    USERS_PER_PAGE,
                    currentOffset
                )

                UserListKind.Followings -> repo.loadFollowings(
                    login,
                    token,
                    profileLogin,
                    USERS_PER_PAGE,
                    currentOffset
                )
            }

            if (result is ApiResult.Success) {
                val users = result.data
                // For example, a first page of 50 gives offset 50 and more to load; a following
                // page of 30 gives offset 80 and stops further loads.
                currentOffset += users.size
                // A short page means the end of the list was reached
                hasMore = users.size >= USERS_PER_PAGE
                _state.update { it.copy(users = it.users + users, isLoading = false) }
                isLoading = false
            } else if (result is ApiResult.Error) {
                _state.update { it.copy(isLoading = false) }
                isLoading = false
                // An error with a code becomes ListLoadError, and one without a code becomes
                // ProcessDataError.
                _events.trySend(if (result.code != null) UserListEvent.ListLoadError else UserListEvent.ProcessDataError)
            }
        }
    }
}
