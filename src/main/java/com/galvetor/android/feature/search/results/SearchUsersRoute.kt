/*
 * Connects the user search results screen to its view model: builds it from the application
 * container, loads users when the query changes, shows each error event as a short toast, and
 * hands state and callbacks to the screen.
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
fun SearchUsersRoute(query: String, actions: AppActions) {
    val context = LocalContext.current
    // The cast throws if the application context is not a GalveTorApplication.
    val app = context.applicationContext as GalveTorApplication
    val vm: SearchUsersViewModel = viewModel(
        factory =
            viewModelFactory {
                // The initializer runs only when no view model exists yet for this owner, so later
                // query values do not rebuild it.
                initializer {
                    SearchUsersViewModel(
                        query,
                        app.container.searchRepository,
                        app.container.sessionManager
                    )
                }
            }
    )
    val state by vm.state.collectAsStateWithLifecycle()
    LaunchedEffect(query) { vm.loadUsers() }
    // Keyed on Unit, so one collector lives as long as this composable stays in composition.
    LaunchedEffect(Unit) {
        vm.events.collect { e ->
            val msg =
                when (e) {
                    SearchUsersEvent.UsersLoadError -> context.getString(R.string.search_users_load_error)
                    SearchUsersEvent.ProcessDataError -> context.getString(R.string.error_process_data)
                }
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }
    SearchUsersScreen(
        query = query,
        users = state.users,
        loading = state.isLoading,
        empty = state.isEmpty,
        onUserClick = { actions.openProfile(it) },
        onLoadMore = { vm.loadUsers() }
    )
}
