/*
 * Renders a titled, scrollable user list with incremental paging and a loading spinner. The caller
 * owns the users list and the loading flag. The screen reports row taps by login and calls
 * onLoadMore as scrolling nears the end, expecting the caller to append to users. The remembered
 * list state keeps the scroll position across those updates.
 */
package com.galvetor.android.feature.profile.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvetor.android.core.data.model.User
import com.galvetor.android.core.designsystem.components.UserRow
import com.galvetor.android.core.designsystem.theme.GalveTorTheme

@Composable
fun UserListScreen(
    title: String,
    users: List<User>,
    loading: Boolean,
    onUserClick: (String) -> Unit,
    onLoadMore: () -> Unit,
) {
    val colors = GalveTorTheme.colors
    val listState = rememberLazyListState()

    // Requests the next page once the last visible item is within 5 of the end of the list.
    LaunchedEffect(listState, users.size) {
        // Keying the effect on users.size restarts collection after a page arrives, so the
        // threshold uses the new size; for example, with 20 users any index from 15 upward
        // triggers.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect { lastVisible ->
                if (users.isNotEmpty() && lastVisible >= users.size - 5) {
                    // This fires on every distinct qualifying index, so the caller must tolerate
                    // repeated calls; with fewer than 5 users the threshold is negative and any
                    // non-empty list triggers at once.
                    onLoadMore()
                }
            }
    }

    Box(modifier = Modifier.fillMaxSize().background(colors.backgroundPrimary)) {
        Column(modifier = Modifier.fillMaxSize()) {
            Text(
                text = title,
                color = colors.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(16.dp),
            )
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize().padding(8.dp),
            ) {
                // Keying rows by login keeps row identity when pages are appended, so logins must
                // be unique.
                items(users, key = { it.login }) { user ->
                    UserRow(user = user, onClick = { onUserClick(user.login) })
                }
            }
        }
        // This is drawn after the Column in the Box, so the spinner overlays the list centered
        // instead of pushing it down.
        if (loading) {
            CircularProgressIndicator(
                color = colors.accentPrimary,
                modifier = Modifier.align(Alignment.Center),
            )
        }
    }
}
