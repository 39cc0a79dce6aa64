/*
 * Builds the archived-posts screen by creating an ArchivedPostsViewModel from the application
 * container's menu repository and session manager. It renders the view model's posts and shows
 * each one-off event as a short toast. The first page loads on entry, and further pages load
 * through the screen's onLoadMore callback.
 */
package com.galvetor.android.feature.menu.archived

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
fun ArchivedPostsRoute(actions: AppActions) {
    val context = LocalContext.current
    // Throws ClassCastException unless the app's Application is GalveTorApplication.
    val container = (context.applicationContext as GalveTorApplication).container
    // The factory runs only when this owner has no such view model yet, so recompositions reuse
    // one instance.
    val viewModel: ArchivedPostsViewModel = viewModel(
        factory = viewModelFactory {
            initializer { ArchivedPostsViewModel(container.menuRepository, container.sessionManager) }
        }
    )
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Keyed on Unit, so the first page is requested once per entry into composition.
    LaunchedEffect(Unit) { viewModel.loadMore() }
    LaunchedEffect(Unit) {
        viewModel.events.collect { event ->
            val message = when (event) {
                // Server errors show their own text, while the other events map to string
                // resources.
                ArchivedPostsEvent.AuthRequired -> context.getString(R.string.error_auth_required)
                is ArchivedPostsEvent.LoadError -> context.getString(R.string.load_error_fmt, event.detail)
                ArchivedPostsEvent.Empty -> context.getString(R.string.archived_empty)
                is ArchivedPostsEvent.ServerError -> event.text
            }
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }
    ArchivedPostsScreen(state.posts, onBack = { actions.back() }, onPostClick = { actions.openPost(it) }, onLoadMore = viewModel::loadMore)
}
