/*
 * Lays out the saved-posts screen as a full-screen column with a top bar above a photo grid. It
 * holds no state of its own. The posts and the back, click and load-more callbacks come from the
 * caller and pass straight through to GalveTorTopBar and PostPhotoGrid.
 */
package com.galvetor.android.feature.menu.saved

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

// Saved posts screen
@Composable
fun SavedPostsScreen(
    posts: List<Post>,
    onBack: () -> Unit,
    onPostClick: (Post) -> Unit,
    onLoadMore: () -> Unit,
) {
    Column(
        modifier            = Modifier
            .fillMaxSize()
            .background(GalveTorTheme.colors.backgroundPrimary),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        GalveTorTopBar(
            title = stringResource(R.string.saved_title),
            onBack = onBack,
        )
        // The grid fills the height left under the top bar and adds navigation-bar padding so its
        // last row is not drawn beneath the system bar.
        PostPhotoGrid(
            posts        = posts,
            onPostClick  = onPostClick,
            onLoadMore   = onLoadMore,
            modifier     = Modifier
                .fillMaxSize()
                .navigationBarsPadding(),
        )
    }
}
