/*
 * Connects the subscriptions wall view model to its screen and to app navigation. The view model
 * gets the feed repository, post repository and session manager from the application's container.
 * The screen reads the posts list while the lifecycle is active. An initial load starts on entry,
 * and each one-off event becomes a short toast. Reaction, double-tap, per-post data and paging
 * callbacks go to the view model, while user and details clicks go to AppActions.
 */
package com.galvetor.android.feature.feed.subscriptionswall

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
import com.galvetor.android.core.data.model.Post
import com.galvetor.android.navigation.AppActions

@Composable
fun SubscriptionsWallRoute(
    actions: AppActions,
) {
    val context = LocalContext.current
    // The cast throws a ClassCastException unless the manifest's application class is
    // GalveTorApplication.
    val app = context.applicationContext as GalveTorApplication
    // The initializer runs only when the current owner has no view model of this type, so
    // recompositions and configuration changes reuse the existing instance.
    val viewModel: SubscriptionsWallViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                SubscriptionsWallViewModel(
                    feedRepo = app.container.feedRepository,
                    postRepo = app.container.postRepository,
                    session = app.container.sessionManager,
                )
            }
        },
    )
    val posts by viewModel.posts.collectAsStateWithLifecycle()
    // This effect starts again whenever the composable re-enters composition, such as after
    // activity recreation, so loadInitialPosts can run again on a surviving view model.
    LaunchedEffect(Unit) {
        viewModel.loadInitialPosts()
    }
    // This effect is separate because collect suspends for as long as the effect lives, and inside
    // the first effect it would block the initial load.
    LaunchedEffect(Unit) {
        viewModel.events.collect { event ->
            val message = when (event) {
                SubscriptionsWallEvent.Unauthorized -> context.getString(R.string.error_unauthorized)
                SubscriptionsWallEvent.Empty -> context.getString(R.string.feed_posts_empty)
                SubscriptionsWallEvent.LoadError -> context.getString(R.string.feed_error_load_posts)
                is SubscriptionsWallEvent.ServerError -> event.text
                SubscriptionsWallEvent.ReactionRemoveFailed -> context.getString(R.string.reaction_remove_failed)
                SubscriptionsWallEvent.ReactionAddFailed -> context.getString(R.string.reaction_add_failed)
            }
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }
    SubscriptionsWallScreen(
        posts = posts,
        onUserClick = { login -> actions.openProfile(login) },
        onDetailsClick = { post: Post ->
            actions.openPost(
                post.postId,
                post.fullPhotoUrl,
                post.description.orEmpty(),
                post.post_width,
                post.post_height,
            )
        },
        onReactionClick = { state, code -> viewModel.handleReactionClick(state, code) },
        onDoubleTapImage = { state -> viewModel.reactWithHeartOnDoubleTap(state) },
        onNeedPostData = { state -> viewModel.loadPostData(state) },
        onLoadMore = { viewModel.loadPosts(clear = false) },
    )
}
