/*
 * Draws the global wall as a full-size photo grid of posts on the theme's primary background, with
 * a top bar passed as the grid's trailing content. It keeps no state and hands post clicks,
 * load-more requests and create-post taps to the caller.
 */
package com.galvetor.android.feature.feed.globalwall

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.galvetor.android.R
import com.galvetor.android.core.data.model.Post
import com.galvetor.android.core.designsystem.components.FeedTopBar
import com.galvetor.android.core.designsystem.theme.GalveTorTheme
import com.galvetor.android.feature.post.components.PostPhotoGrid

@Composable
fun GlobalWallScreen(
    posts: List<Post>,
    onPostClick: (Post) -> Unit,
    onLoadMore: () -> Unit,
    onCreatePost: () -> Unit,
) {
    PostPhotoGrid(
        posts = posts,
        onPostClick = onPostClick,
        onLoadMore = onLoadMore,
        modifier = Modifier
            .fillMaxSize()
            .background(GalveTorTheme.colors.backgroundPrimary),
    ) {
        // Branded bar, titled with the app name.
        FeedTopBar(
            title = stringResource(R.string.app_name),
            brand = true,
            onCreatePost = onCreatePost,
        )
    }
}
