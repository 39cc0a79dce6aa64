package com.galvetor.android.feature.menu.archived

import com.galvetor.android.core.data.model.Post

/** UI state for the archived-posts screen. */
data class ArchivedPostsUiState(
    val posts: List<Post> = emptyList(),
    val isLoading: Boolean = false,
)
