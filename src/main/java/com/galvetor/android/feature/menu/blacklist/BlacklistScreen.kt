/*
 * Shows a paged list of blocked users under a top bar, with an empty-state message and a loading
 * spinner layered over the list. All data and actions arrive as parameters, and the screen itself
 * keeps only the scroll state. The visible range of the list is watched to ask the caller for the
 * next page. Each row sends profile clicks and block-toggle clicks back to the caller.
 */
package com.galvetor.android.feature.menu.blacklist

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galvetor.android.R
import com.galvetor.android.core.designsystem.components.GradientAvatar
import com.galvetor.android.core.designsystem.components.GalveTorTopBar
import com.galvetor.android.core.designsystem.theme.AvatarSize
import com.galvetor.android.core.designsystem.theme.GalveTorTheme

/**
 * Blacklist: infinite scroll (loadMore 5 items before the end) and an empty state.
 */
@Composable
fun BlacklistScreen(
    items: List<BlockedUser>,
    isLoading: Boolean,
    showEmpty: Boolean,
    onBack: () -> Unit,
    onUserClick: (String) -> Unit,
    onToggleBlock: (BlockedUser) -> Unit,
    onLoadMore: () -> Unit,
) {
    val colors = GalveTorTheme.colors
    // One remembered state is shared by the LazyColumn and the paging effect, so the effect reads
    // the same scroll position the list draws.
    val listState = rememberLazyListState()

    // Keying on items.size restarts the collector when a page arrives, so the threshold uses the
    // new size. snapshotFlow emits its current value on start, so if the user is still near the
    // end after a page lands, another load is requested at once.
    LaunchedEffect(listState, items.size) {
        // Emits only when the last visible index changes. With 20 items, the threshold is 15, so
        // showing row 15 calls onLoadMore, and so do rows 16 to 19 as they appear. With 3 items
        // the threshold is -2, so the first emission already triggers. An empty list never
        // triggers, because of the isNotEmpty guard.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect { last -> if (items.isNotEmpty() && last >= items.size - 5) onLoadMore() }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(colors.backgroundPrimary),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        GalveTorTopBar(title = stringResource(R.string.blacklist_title), onBack = onBack)

        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // navigationBarsPadding keeps the last rows clear of the system navigation bar.
            LazyColumn(
                modifier = Modifier.fillMaxSize().navigationBarsPadding(),
                state = listState,
                contentPadding = PaddingValues(8.dp),
            ) {
                // Keys keep each row's identity when pages are appended or users are removed.
                // Compose throws if two items share a blockId.
                items(items, key = { it.blockId }) { user ->
                    BlockedUserRow(
                        user = user,
                        onClick = { onUserClick(user.login) },
                        onToggle = { onToggleBlock(user) },
                    )
                }
            }

            // The empty state and the spinner are drawn after the list in the same Box, so they
            // sit on top of it. Both flags come from the caller and are not derived from items, so
            // the message, the spinner and rows can all appear at once.
            if (showEmpty) {
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Block,
                        contentDescription = null,
                        modifier = Modifier.size(40.dp),
                        tint = colors.textTertiary,
                    )
                    Text(
                        text = stringResource(R.string.blacklist_empty),
                        modifier = Modifier.padding(top = 12.dp),
                        color = colors.textSecondary,
                        fontSize = 16.sp,
                    )
                }
            }

            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = colors.accentPrimary,
                )
            }
        }
    }
}

/**
 * One row: a tap on the row opens the profile by login. The button takes its own clicks, so
 * pressing it does not also fire the row's onClick.
 */
@Composable
private fun BlockedUserRow(
    user: BlockedUser,
    onClick: () -> Unit,
    onToggle: () -> Unit,
) {
    val colors = GalveTorTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GradientAvatar(
            imageUrl = user.avatarUrl,
            size = AvatarSize.md,
            modifier = Modifier.padding(start = 8.dp),
        )

        // Name and login
        Column(
            modifier = Modifier.weight(1f).padding(start = 12.dp, end = 8.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            // This column has weight 1f, so long names take the leftover width and the toggle
            // button stays pinned at the end.
            Text(
                text = user.displayName,
                color = colors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = "@${user.login}",
                modifier = Modifier.padding(top = 4.dp),
                color = colors.textSecondary,
                fontSize = 14.sp,
            )
        }

        // Block/unblock toggle button
        OutlinedButton(
            onClick = onToggle,
            modifier = Modifier.padding(end = 8.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.accentPrimary),
            border = BorderStroke(1.dp, colors.accentPrimary),
        ) {
            // The label follows the current isBlocked: a blocked user shows "unblock". After a
            // toggle, a row can stay in the list with the opposite label, as long as the caller
            // updates the flag instead of removing the row.
            Text(
                text = if (user.isBlocked) stringResource(R.string.blacklist_unblock) else stringResource(R.string.blacklist_block),
                fontSize = 12.sp,
            )
        }
    }
}
