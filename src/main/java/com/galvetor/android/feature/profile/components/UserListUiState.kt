/*
 * Holds an immutable snapshot of the loaded users and the loading flag.
 */
package com.galvetor.android.feature.profile.components

import com.galvetor.android.core.data.model.User

internal data class UserListUiState(
    val users: List<User> = emptyList(),
    val isLoading: Boolean = false,
)
