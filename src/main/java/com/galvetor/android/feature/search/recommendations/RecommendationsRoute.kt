/*
 * Wires the recommendations screen to its view model. It builds the view model from the
 * application's container, collects its post list with lifecycle awareness and shows each event as
 * a toast. Search text lives only in this composable's state, and only a trimmed, non-empty query
 * is passed to navigation.
 */
package com.galvetor.android.feature.search.recommendations

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.galvetor.android.GalveTorApplication
import com.galvetor.android.R
import com.galvetor.android.navigation.AppActions

@Composable
fun RecommendationsRoute(actions: AppActions) {
    val context = LocalContext.current
    // The cast throws if the application class is not GalveTorApplication.
    val app = context.applicationContext as GalveTorApplication
    // The factory runs only when no view model exists yet for this owner, so recompositions reuse
    // the same instance.
    val viewModel: RecommendationsViewModel = viewModel(
        factory = viewModelFactory {
            initializer { RecommendationsViewModel(app.container.feedRepository, app.container.sessionManager) }
        },
    )
    val posts by viewModel.posts.collectAsStateWithLifecycle()
    var query by remember { mutableStateOf("") }
    // Keyed on Unit, so start runs when this composable enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { viewModel.start() }
    LaunchedEffect(Unit) {
        // Collection lasts while this composable stays in composition, and leaving it cancels the
        // collector.
        viewModel.events.collect { event ->
            when (event) {
                RecommendationsEvent.Empty -> Toast.makeText(context, context.getString(R.string.recommendations_empty), Toast.LENGTH_SHORT).show()
                RecommendationsEvent.LoadError -> Toast.makeText(context, context.getString(R.string.recommendations_load_error), Toast.LENGTH_SHORT).show()
                // Only the login prompt uses the long toast duration.
                RecommendationsEvent.LoginRequired -> Toast.makeText(context, context.getString(R.string.recommendations_login_required), Toast.LENGTH_LONG).show()
                is RecommendationsEvent.ServerError -> Toast.makeText(context, event.text, Toast.LENGTH_SHORT).show()
            }
        }
    }
    // For example, a query of "  cats " opens results for "cats", while an all-blank query opens
    // nothing.
    RecommendationsScreen(
        posts = posts,
        searchText = query,
        onSearchTextChange = { query = it },
        onSearch = { val value = query.trim(); if (value.isNotEmpty()) actions.openSearchResults(value) },
        onPostClick = { actions.openPost(it) },
        onLoadMore = viewModel::loadMore,
    )
}
