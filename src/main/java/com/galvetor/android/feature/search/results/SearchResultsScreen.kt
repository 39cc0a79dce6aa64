/*
 * Renders search results as one scrolling post grid with a header built here: a title showing the
 * query, an accounts section, a divider line and a posts title. All data and visibility flags come
 * in as parameters, and every tap is passed out through a callback. The screen keeps no state of
 * its own beyond remembered click lambdas. The header lambda is handed to PostPhotoGrid, which
 * places it above the post cells.
 */
package com.galvetor.android.feature.search.results

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvetor.android.R
import com.galvetor.android.core.data.model.Post
import com.galvetor.android.core.data.model.User
import com.galvetor.android.core.designsystem.components.UserRow
import com.galvetor.android.core.designsystem.theme.GalveTorTheme
import com.galvetor.android.feature.post.components.PostPhotoGrid

/**
 * Unified search results screen. The header carries the user list section (account rows);
 * the grid below is the post grid, which requests more items through [onLoadMore].
 */
@Composable
fun SearchResultsScreen(
    query: String,
    users: List<User>,
    showMoreUsers: Boolean,
    noUsers: Boolean,
    posts: List<Post>,
    noPosts: Boolean,
    onUserClick: (String) -> Unit,
    onMoreUsers: () -> Unit,
    onPostClick: (Post) -> Unit,
    onLoadMore: () -> Unit,
) {
    val colors = GalveTorTheme.colors
    // The header is a composable lambda rather than inline content, so PostPhotoGrid decides where
    // it is composed; it captures this call's parameters and colors.
    val header: @Composable () -> Unit = {
        Column(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = stringResource(R.string.search_results_fmt, query),
                modifier = Modifier.padding(16.dp),
                color = colors.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            // noUsers is checked first, so when it is true only the not-found message shows, even
            // if users is non-empty; when both are false and users is empty, this section draws
            // nothing.
            when {
                noUsers -> {
                    Text(
                        text = stringResource(R.string.search_users_not_found),
                        modifier = Modifier.padding(16.dp),
                        color = colors.textSecondary,
                        fontSize = 14.sp,
                    )
                }

                users.isNotEmpty() -> {
                    Text(
                        text = stringResource(R.string.search_accounts),
                        modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
                        color = colors.textPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // Each row's click lambda is remembered with onUserClick and user as keys, so
                    // recomposing with the same values keeps the same lambda; the row reports the
                    // user's login, not the whole User.
                    users.forEach { user ->
                        UserRow(
                            user = user,
                            onClick = remember(onUserClick, user) { { onUserClick(user.login) } },
                        )
                    }
                    // The show-all link sits inside the non-empty branch, so showMoreUsers has no
                    // effect when the list is empty or noUsers is true.
                    if (showMoreUsers) {
                        // The padding before clickable lies outside the tap area, and the 8dp
                        // padding after it enlarges the tap area around the text.
                        Text(
                            text = stringResource(R.string.search_show_all),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 8.dp)
                                .clickable(onClick = remember(onMoreUsers) { { onMoreUsers() } })
                                .padding(8.dp),
                            color = colors.accentPrimary,
                            fontSize = 14.sp,
                        )
                    }
                }
            }
            // An empty Column acts as the divider: the vertical padding comes before height, so
            // the 16dp gaps stay outside the 1dp line that gets the divider color.
            Column(
                modifier = Modifier
                    .padding(vertical = 16.dp)
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(colors.divider),
            ) {}
            when {
                // The same order applies here: the posts title shows only when noPosts is false
                // and posts is non-empty.
                noPosts -> {
                    Text(
                        text = stringResource(R.string.search_posts_not_found),
                        modifier = Modifier.padding(16.dp),
                        color = colors.textSecondary,
                        fontSize = 14.sp,
                    )
                }

                posts.isNotEmpty() -> {
                    Text(
                        text = stringResource(R.string.search_posts),
                        modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
                        color = colors.textPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
    // The grid always receives the full posts list, whatever noPosts says, and the 2dp content
    // padding also surrounds the header.
    PostPhotoGrid(
        posts = posts,
        onPostClick = onPostClick,
        onLoadMore = onLoadMore,
        modifier = Modifier.fillMaxSize().background(colors.backgroundPrimary),
        contentPadding = PaddingValues(2.dp),
        header = header,
    )
}
