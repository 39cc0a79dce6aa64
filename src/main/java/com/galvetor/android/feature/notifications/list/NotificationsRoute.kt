/*
 * Wires the notifications screen: it builds a NotificationsViewModel from the application's
 * container and collects its list with lifecycle awareness. It starts one load when the screen
 * enters composition and routes user and post taps to AppActions.
 */
package com.galvetor.android.feature.notifications.list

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
fun NotificationsRoute(actions: AppActions) {
    // The cast throws ClassCastException unless the application object is a GalveTorApplication.
    val application = LocalContext.current.applicationContext as GalveTorApplication

    // The factory runs only when the current ViewModelStoreOwner has no NotificationsViewModel
    // yet, so the repository and session are fetched once per owner, not on each recomposition.
    val viewModel: NotificationsViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                NotificationsViewModel(
                    app = application,
                    repo = application.container.notificationsRepository,
                    session = application.container.sessionManager
                )
            }
        }
    )

    val notifications by viewModel.notifications.collectAsStateWithLifecycle()

    // Keyed on Unit, so load runs once per entry into composition; recompositions don't repeat it,
    // but leaving and returning does.
    LaunchedEffect(Unit) {
        viewModel.load()
    }

    NotificationsScreen(
        title = stringResource(R.string.title_notifications),
        notifications = notifications,
        onUserClick = { actions.openProfile(it) },
        onPostClick = { postId, photoUrl -> actions.openPost(postId, photoUrl, null, 0, 0) },
    )
}
