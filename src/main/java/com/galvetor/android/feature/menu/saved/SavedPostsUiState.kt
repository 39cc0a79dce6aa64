/*
 * Screen snapshot: posts loaded so far and whether a page is loading.
 */
package com.galvetor.android.feature.menu.saved

import com.galvetor.android.core.data.model.Post

data class SavedPostsUiState(
    val posts: List<Post> = emptyList(),
    val isLoading: Boolean = false,
)
