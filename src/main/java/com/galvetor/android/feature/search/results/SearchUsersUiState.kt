/*
 * Snapshot of found users plus loading and empty flags for the screen.
 */
package com.galvetor.android.feature.search.results

import com.galvetor.android.core.data.model.User

data class SearchUsersUiState(
    val users: List<User> = emptyList(),
    val isLoading: Boolean = false,
    val isEmpty: Boolean = false
)
