/*
 * Wires the blacklist screen. It builds the view model from the app container and renders its
 * state, which is collected only while the lifecycle is active. Each one-shot event becomes a
 * short toast. Loading starts once, on first composition, and navigation, block toggles and paging
 * are handed to AppActions and the view model.
 */
package com.galvetor.android.feature.menu.blacklist

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galvetor.android.GalveTorApplication
import com.galvetor.android.R
import com.galvetor.android.navigation.AppActions

@Composable
fun BlacklistRoute(actions: AppActions) {
    val context = LocalContext.current
    // Assumes the application class is GalveTorApplication; any other Application type throws
    // ClassCastException here.
    val appContainer = (context.applicationContext as GalveTorApplication).container
    // The initializer runs only when no BlacklistViewModel exists yet for this owner, so both
    // dependencies are captured once and survive recomposition.
    val viewModel: BlacklistViewModel = viewModel(
        factory = InitializerViewModelFactoryBuilder().apply {
            addInitializer(BlacklistViewModel::class) {
                BlacklistViewModel(appContainer.profileRepository, appContainer.sessionManager)
            }
        }.build()
    )
    val uiState by viewModel.state.collectAsStateWithLifecycle()

    // Keyed on Unit, so the first page is requested once on entering composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadMore() }

    // collect suspends until the route leaves composition, so it runs in its own effect.
    LaunchedEffect(Unit) {
        viewModel.events.collect { event ->
            val message = when (event) {
                // Only ServerError shows text from the event; the other cases map to fixed string
                // resources.
                BlacklistEvent.LoadError -> context.getString(R.string.blacklist_load_error)
                BlacklistEvent.Blocked -> context.getString(R.string.user_blocked)
                BlacklistEvent.Unblocked -> context.getString(R.string.user_unblocked)
                is BlacklistEvent.ServerError -> event.text
            }
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    // The same loadMore also serves paging through onLoadMore.
    BlacklistScreen(
        items = uiState.items,
        isLoading = uiState.isLoading,
        showEmpty = uiState.showEmpty,
        onBack = { actions.back() },
        onUserClick = { actions.openProfile(it) },
        onToggleBlock = viewModel::handleBlockAction,
        onLoadMore = viewModel::loadMore,
    )
}
