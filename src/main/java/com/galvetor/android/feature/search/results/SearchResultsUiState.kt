/*
 * Immutable search-results screen state: found users and posts, a flag for showing more users, and
 * empty-result flags.
 */
package com.galvetor.android.feature.search.results

import com.galvetor.android.core.data.model.Post
import com.galvetor.android.core.data.model.User

data class SearchResultsUiState(
    val users: List<User> = emptyList(),
    val showMoreUsers: Boolean = false,
    val noUsers: Boolean = false,
    val posts: List<Post> = emptyList(),
    val noPosts: Boolean = false,
)
