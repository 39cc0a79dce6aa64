/*
 * Fetches users matching a fixed query one page at a time using the session's login and token,
 * appending them to an observable state and reporting failures as one-off events. Each loadUsers
 * call requests one page at currentSkip; the private flags block overlapping calls and any call
 * after a short page.
 */
package com.galvetor.android.feature.search.results

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galvetor.android.core.data.session.SessionManager
import com.galvetor.android.core.network.ApiResult
import com.galvetor.android.feature.search.data.SearchRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

private const val USERS_PER_PAGE = 30

class SearchUsersViewModel(
    private val query: String,
    private val repo: SearchRepository,
    private val session: SessionManager,
) : ViewModel() {

    private val _state = MutableStateFlow(SearchUsersUiState())
    val state: StateFlow<SearchUsersUiState> = _state.asStateFlow()

    /**
     * Buffered so trySend does not suspend; events sent while no one collects wait in the buffer.
     */
    private val _events = Channel<SearchUsersEvent>(Channel.BUFFERED)
    val events: Flow<SearchUsersEvent> = _events.receiveAsFlow()

    private var currentSkip = 0
    private var hasMoreUsers = true
    /**
     * Set before the coroutine starts, so a second call made while a request runs returns at once.
     */
    private var isLoading = false

    fun loadUsers() {
        if (isLoading || !hasMoreUsers) return
        isLoading = true

        _state.update { it.copy(isLoading = true) }

        // Without a login or token, no request is made and no event is sent; both loading flags
        // are cleared.
        val login = session.getLogin() ?: run {
            isLoading = false
            _state.update { it.copy(isLoading = false) }
            return
        }
        val token = session.getAuthToken() ?: run {
            isLoading = false
            _state.update { it.copy(isLoading = false) }
            return
        }

        viewModelScope.launch {
            // Example: skip 0 returns 30 users, so skip becomes 30 and more pages stay allowed; a
            // next page of 12 makes skip 42 and stops further loading.
            when (val result = repo.searchUsers(login, token, query, USERS_PER_PAGE, currentSkip)) {
                is ApiResult.Success -> {
                    val newUsers = result.data
                    if (newUsers.isNotEmpty()) {
                        _state.update { st -> st.copy(users = st.users + newUsers) }
                        currentSkip += newUsers.size
                    }

                    // A short page means the last page has been reached
                    hasMoreUsers = newUsers.size >= USERS_PER_PAGE

                    // isEmpty is true only if no page so far has yielded any user.
                    _state.update { st ->
                        st.copy(isLoading = false, isEmpty = st.users.isEmpty())
                    }
                    isLoading = false
                }

                is ApiResult.Error -> {
                    val code = result.code
                    // A null code yields ProcessDataError and leaves isEmpty unchanged; otherwise
                    // UsersLoadError is sent. Neither branch changes currentSkip or hasMoreUsers,
                    // so the next call retries the same page.
                    if (code == null) {
                        _events.trySend(SearchUsersEvent.ProcessDataError)
                        _state.update { it.copy(isLoading = false) }
                    } else {
                        _events.trySend(SearchUsersEvent.UsersLoadError)
                        _state.update { it.copy(isLoading = false, isEmpty = it.users.isEmpty()) }
                    }
                    isLoading = false
                }
            }
        }
    }
}
