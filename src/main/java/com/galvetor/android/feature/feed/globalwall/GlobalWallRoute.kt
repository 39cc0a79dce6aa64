/*
 * Wires the global wall screen to its view model: builds the model from the application's feed
 * repository, collects posts as lifecycle-aware state, asks for a first page, and shows each event
 * as a short toast.
 */
package com.galvetor.android.feature.feed.globalwall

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
fun GlobalWallRoute(actions: AppActions) {
    val context = LocalContext.current
    val app = context.applicationContext as GalveTorApplication
    // The factory is used only when this owner has no model yet, so later recompositions reuse the
    // same instance.
    val viewModelFactory = viewModelFactory { initializer { GlobalWallViewModel(app.container.feedRepository) } }
    val vm = viewModel<GlobalWallViewModel>(factory = viewModelFactory)
    val posts by vm.posts.collectAsStateWithLifecycle()
    // Keyed on Unit, so it runs on entering composition, not on each recomposition.
    LaunchedEffect(Unit) { vm.loadMore() }
    LaunchedEffect(Unit) {
        vm.events.collect { ev ->
            val msg = when (ev) {
                GlobalWallEvent.PostsEmpty -> context.getString(R.string.feed_posts_empty)
                is GlobalWallEvent.LoadError -> context.getString(R.string.feed_error_load_posts_fmt, ev.detail)
                is GlobalWallEvent.ServerError -> ev.text
            }
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }
    GlobalWallScreen(
        posts = posts,
        onPostClick = actions::openPost,
        onLoadMore = { vm.loadMore() },
        onCreatePost = { actions.createPost() },
    )
}
