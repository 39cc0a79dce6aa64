/*
 * Hosts search results for one query: it gets a SearchResultsViewModel wired to the application's
 * search repository and session manager, starts loading, and shows the view model's error events
 * as toasts. State flows from the view model into SearchResultsScreen, clicks leave through
 * AppActions, and paging requests return to the view model.
 */
package com.galvetor.android.feature.search.results

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.galvetor.android.GalveTorApplication
import com.galvetor.android.R
import com.galvetor.android.navigation.AppActions

@Composable
fun SearchResultsRoute(query: String, actions: AppActions) {
    val context = LocalContext.current
    // The cast throws ClassCastException unless the app runs as GalveTorApplication.
    val app = context.applicationContext as GalveTorApplication
    val viewModel = viewModel<SearchResultsViewModel>(
        factory = viewModelFactory {
            initializer {
                SearchResultsViewModel(
                    query = query,
                    repo = app.container.searchRepository,
                    session = app.container.sessionManager,
                )
            }
        },
    )
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Runs on first composition and again whenever query changes, cancelling the previous run.
    LaunchedEffect(query) {
        viewModel.loadUsers()
        viewModel.loadMorePosts()
    }

    // Keyed on Unit, so one collector lives for as long as this route stays composed.
    LaunchedEffect(Unit) {
        viewModel.events.collect { event ->
            val message = when (event) {
                SearchResultsEvent.UsersLoadError ->
                    context.getString(R.string.search_users_load_error)
                SearchResultsEvent.PostsLoadError ->
                    context.getString(R.string.search_posts_load_error)
            }
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    SearchResultsScreen(
        query = query,
        users = state.users,
        showMoreUsers = state.showMoreUsers,
        noUsers = state.noUsers,
        posts = state.posts,
        noPosts = state.noPosts,
        onUserClick = { actions.openProfile(it) },
        onMoreUsers = { actions.openSearchUsers(query) },
        onPostClick = { actions.openPost(it) },
        onLoadMore = { viewModel.loadMorePosts() },
    )
}
