/*
 * These composables display a paged list of a profile's followers or followings. Each public route
 * only picks a title string and a list kind, then hands off to one private route. That route
 * builds a view model from the application container and requests the first page on entry. It
 * turns each view-model event into a short toast and passes the collected state to UserListScreen.
 * User taps go to AppActions, while load-more requests go back to the view model.
 */
package com.galvetor.android.feature.profile.components

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.galvetor.android.GalveTorApplication
import com.galvetor.android.R
import com.galvetor.android.navigation.AppActions

@Composable
internal fun FollowersRoute(
    profileLogin: String,
    actions: AppActions,
) {
    UserListRoute(
        title = stringResource(R.string.followers_title),
        profileLogin = profileLogin,
        kind = UserListKind.Followers,
        actions = actions,
    )
}

@Composable
internal fun FollowingRoute(
    profileLogin: String,
    actions: AppActions,
) {
    UserListRoute(
        title = stringResource(R.string.following_title),
        profileLogin = profileLogin,
        kind = UserListKind.Followings,
        actions = actions,
    )
}

@Composable
private fun UserListRoute(
    title: String,
    profileLogin: String,
    kind: UserListKind,
    actions: AppActions,
) {
    val context = LocalContext.current
    // This cast throws at runtime unless the Application class is GalveTorApplication, whose
    // container supplies the dependencies.
    val app = context.applicationContext as GalveTorApplication
    // With no key given, the factory lambda runs only when this owner has no UserListViewModel
    // yet, so a later change to profileLogin or kind does not reach an existing instance.
    val vm: UserListViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                UserListViewModel(
                    profileLogin = profileLogin,
                    kind = kind,
                    repo = app.container.profileRepository,
                    session = app.container.sessionManager,
                )
            }
        },
    )
    // Collection pauses while the lifecycle is below STARTED, so the screen keeps the last users
    // and loading flag until it resumes.
    val state by vm.state.collectAsStateWithLifecycle()

    // Keyed on Unit, this runs once each time the route enters composition rather than on every
    // recomposition, which starts loading the first page.
    LaunchedEffect(Unit) { vm.loadMore() }
    LaunchedEffect(Unit) {
        // The collection suspends for as long as the route stays composed, so events are turned
        // into toasts only during that time.
        vm.events.collect { event ->
            val msg = when (event) {
                UserListEvent.ProcessDataError -> context.getString(R.string.error_process_data)
                UserListEvent.ListLoadError -> context.getString(R.string.list_load_error)
            }
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }

    // The screen decides when to call onLoadMore, and each call goes straight to the view model's
    // paging.
    UserListScreen(
        title = title,
        users = state.users,
        loading = state.isLoading,
        onUserClick = { actions.openProfile(it) },
        onLoadMore = { vm.loadMore() },
    )
}
