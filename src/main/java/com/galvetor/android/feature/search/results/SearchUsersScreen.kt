/*
 * Shows user search results under a heading that echoes the query, and asks the caller for more
 * results as the user scrolls near the end of the list. All data comes in through parameters: the
 * caller supplies the users and the loading and empty flags, and handles clicks by login and
 * load-more requests. A LaunchedEffect watches scroll position through a snapshot flow. The empty
 * message and the loading spinner sit centered over the list in the same Box.
 */
package com.galvetor.android.feature.search.results

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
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
import com.galvetor.android.core.data.model.User
import com.galvetor.android.core.designsystem.components.UserRow
import com.galvetor.android.core.designsystem.theme.GalveTorTheme

@Composable
fun SearchUsersScreen(
    query: String,
    users: List<User>,
    loading: Boolean,
    empty: Boolean,
    onUserClick: (String) -> Unit,
    onLoadMore: () -> Unit,
) {
    val colors = GalveTorTheme.colors
    val listState = rememberLazyListState()

    // Requests the next page once the last visible item is within five of the end.
    LaunchedEffect(listState, users.size) {
        snapshotFlow {
            // With 30 users, reaching index 25 calls onLoadMore, and each later new index calls it
            // again, so the caller must tolerate repeated requests. The isNotEmpty guard stops the
            // fallback index 0 from firing on an empty list.
            listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
        }
            .collect { last ->
                if (users.isNotEmpty() && last >= users.size - 5) onLoadMore()
            }
    }

    Box(modifier = Modifier.fillMaxSize().background(colors.backgroundPrimary), contentAlignment = Alignment.TopStart) {
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = stringResource(R.string.search_query_fmt, query),
                modifier = Modifier.padding(16.dp),
                color = colors.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            LazyColumn(modifier = Modifier.fillMaxSize().padding(8.dp), state = listState) {
                // Logins must be unique within users, because LazyColumn rejects duplicate keys.
                items(users.size, key = { users[it].login }) { i ->
                    val user = users[i]
                    UserRow(user, onClick = { onUserClick(user.login) })
                }
            }
        }
        if (empty) {
            Text(
                text = stringResource(R.string.search_users_not_found),
                modifier = Modifier.align(Alignment.Center),
                color = colors.textSecondary,
                fontSize = 16.sp,
            )
        }
        // The spinner is drawn after the empty message, so it appears on top if both flags are
        // true.
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = colors.accentPrimary)
        }
    }
}
