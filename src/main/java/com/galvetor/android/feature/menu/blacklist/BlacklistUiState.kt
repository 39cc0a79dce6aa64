/*
 * Immutable state the route renders; the defaults mean an empty, idle list.
 */
package com.galvetor.android.feature.menu.blacklist

data class BlacklistUiState(
    val items: List<BlockedUser> = emptyList(),
    val isLoading: Boolean = false,
    val showEmpty: Boolean = false,
)
