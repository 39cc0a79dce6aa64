/*
 * Keeps the blacklist screen's state. loadMore fetches pages from the repository, using the last
 * blockId as the cursor, and appends them to the list. handleBlockAction blocks or unblocks a user
 * and then flips that entry's flag in place. The list goes out as a StateFlow, and one-off results
 * go out as events through a buffered channel. Both actions return quietly when the session lacks
 * a login or token.
 */
package com.galvetor.android.feature.menu.blacklist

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

/** A page of at least this many entries means there may be a next page to fetch. */
private const val PAGE_SIZE = 50

/**
 * ViewModel of the blacklist screen.
 * Handles infinite-scroll paging and the block/unblock actions.
 */
class BlacklistViewModel(
    private val repository: ProfileRepository,
    private val session: SessionManager,
) : ViewModel() {

    private val _state = MutableStateFlow(BlacklistUiState())
    val state: StateFlow<BlacklistUiState> = _state.asStateFlow()

    /**
     * Results are sent with trySend, which never suspends, so an event is dropped if the buffer is
     * full.
     */
    private val _events = Channel<BlacklistEvent>(Channel.BUFFERED)
    val events: Flow<BlacklistEvent> = _events.receiveAsFlow()

    /** The last received blockId is the cursor for the next page. */
    private var lastBlockId = 0
    /**
     * Becomes false once a page comes back short, which stops any further loadMore calls.
     */
    private var hasMore = true

    /** Loads the next page of the list. */
    fun loadMore() {
        // The isLoading flag keeps a second page request from starting while one is in flight.
        if (_state.value.isLoading || !hasMore) return
        val login = session.login ?: return
        val token = session.authToken ?: return

        _state.update { it.copy(isLoading = true) }
        viewModelScope.launch {
            when (val result = repository.getBlockedUsers(login, token, lastBlockId)) {
                is ApiResult.Success -> {
                    val page = result.data
                    // An empty page keeps the current items and the cursor unchanged.
                    val newItems = if (page.isEmpty()) {
                        _state.value.items
                    } else {
                        lastBlockId = page.last().blockId
                        _state.value.items + page
                    }
                    // A page of 50 entries means another page may exist, while 49 or 0 entries
                    // ends the paging.
                    hasMore = page.size >= PAGE_SIZE
                    _state.update {
                        it.copy(
                            isLoading = false,
                            items = newItems,
                            showEmpty = newItems.isEmpty(),
                        )
                    }
                }
                is ApiResult.Error -> {
                    _state.update { it.copy(isLoading = false) }
                    // An error that carries a code is shown with its message, and one without a
                    // code becomes the generic LoadError.
                    val event = if (result.code != null) {
                        BlacklistEvent.ServerError(result.message)
                    } else {
                        BlacklistEvent.LoadError
                    }
                    _events.trySend(event)
                }
            }
        }
    }

    /**
     * Blocks or unblocks depending on the item's current isBlocked.
     * On success the item's isBlocked is flipped, so the UI updates the label at once.
     */
    fun handleBlockAction(item: BlockedUser) {
        val login = session.login ?: return
        val token = session.authToken ?: return
        viewModelScope.launch {
            // The flag is captured before the call so that the flip and the event match the action
            // actually taken.
            val wasBlocked = item.isBlocked
            val result = if (wasBlocked) {
                repository.unblockUser(login, token, item.login)
            } else {
                repository.blockUser(login, token, item.login)
            }
            when (result) {
                is ApiResult.Success -> {
                    updateBlocked(item, !wasBlocked)
                    _events.trySend(
                        if (wasBlocked) BlacklistEvent.Unblocked else BlacklistEvent.Blocked,
                    )
                }
                is ApiResult.Error ->
                    _events.trySend(BlacklistEvent.ServerError(result.message))
            }
        }
    }

    private fun updateBlocked(user: BlockedUser, blocked: Boolean) {
        _state.update { state ->
            val idx = state.items.indexOfFirst { it.blockId == user.blockId }
            // The entry is looked up by blockId, so an entry no longer in the list leaves the
            // state unchanged.
            if (idx < 0) return@update state
            // A copied list is needed so that the StateFlow gets a new value instead of a mutated
            // one.
            val newList = state.items.toMutableList()
            newList[idx] = newList[idx].copy(isBlocked = blocked)
            state.copy(items = newList)
        }
    }
}
