/*
 * Shows archived posts as a full-screen column, with a titled top bar above the shared photo grid;
 * the caller supplies the posts and handles back presses, post taps and requests for more, so the
 * screen keeps no state of its own.
 */
package com.galvetor.android.feature.menu.archived

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.galvetor.android.R
import com.galvetor.android.core.data.model.Post
import com.galvetor.android.core.designsystem.components.GalveTorTopBar
import com.galvetor.android.core.designsystem.theme.GalveTorTheme
import com.galvetor.android.feature.post.components.PostPhotoGrid

/**
 * The account's archived posts — a top bar plus the shared photo grid.
 */
@Composable
fun ArchivedPostsScreen(
    posts: List<Post>,
    onBack: () -> Unit,
    onPostClick: (Post) -> Unit,
    onLoadMore: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(GalveTorTheme.colors.backgroundPrimary),
    ) {
        // Declared first, so the column places it above the grid.
        GalveTorTopBar(title = stringResource(R.string.archived_title), onBack = onBack)
        // The grid fills the space left under the top bar, and the navigation-bar padding keeps
        // its last row clear of the system bar; the posts and both callbacks are passed through
        // unchanged.
        PostPhotoGrid(
            posts = posts,
            onPostClick = onPostClick,
            onLoadMore = onLoadMore,
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding(),
        )
    }
}
