/*
 * Shows the saved-posts list by building a view model from the application's container, passing
 * its collected state to SavedPostsScreen and sending back-navigation and post clicks to
 * AppActions. Further pages load when the screen asks for more, and one-off view model events are
 * shown as short toasts.
 */
package com.galvetor.android.feature.menu.saved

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
fun SavedPostsRoute(actions: AppActions) {
    val context = LocalContext.current
    // Throws ClassCastException unless the application is GalveTorApplication.
    val container = (context.applicationContext as GalveTorApplication).container
    // The factory runs only when no view model exists yet for this owner, so the instance and its
    // loaded pages survive recomposition.
    val vm: SavedPostsViewModel = viewModel(factory = viewModelFactory {
        initializer {
            SavedPostsViewModel(container.menuRepository, container.sessionManager)
        }
    })
    val state by vm.state.collectAsStateWithLifecycle()

    // Keyed on Unit, so the first page is requested once when the route enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { vm.loadMore() }
    LaunchedEffect(Unit) {
        // Collection lasts until the route leaves composition; each event becomes one toast, and
        // ServerError shows its text unchanged.
        vm.events.collect { event ->
            val text = when (event) {
                SavedPostsEvent.Empty -> context.getString(R.string.saved_empty)
                is SavedPostsEvent.LoadError -> context.getString(R.string.load_error_fmt, event.detail)
                SavedPostsEvent.AuthRequired -> context.getString(R.string.error_auth_required)
                is SavedPostsEvent.ServerError -> event.text
            }
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
        }
    }

    SavedPostsScreen(
        posts = state.posts,
        onBack = { actions.back() },
        onPostClick = { post -> actions.openPost(post) },
        onLoadMore = { vm.loadMore() },
    )
}
