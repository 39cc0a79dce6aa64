/*
 * Renders the subscriptions feed as one lazy list: a header item, then one card per post with
 * avatar, name, zoomable image, a quick reaction bar, a More button and the description. Paging is
 * driven by watching the last visible list index and calling onLoadMore near the end. Each card
 * asks for its reaction data through onNeedPostData when it first composes, and topReactions turns
 * that data into at most three reaction keys. The screen holds a single topZoomId shared by all
 * cards, so only the card whose image zoom is active is drawn above its neighbours.
 */
package com.galvetor.android.feature.feed.subscriptionswall

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.galvetor.android.R
import com.galvetor.android.core.data.model.Post
import com.galvetor.android.core.designsystem.components.FeedTopBar
import com.galvetor.android.core.designsystem.components.GradientAvatar
import com.galvetor.android.core.designsystem.components.ReactionsBar
import com.galvetor.android.core.designsystem.theme.AvatarSize
import com.galvetor.android.core.designsystem.theme.GalveTorTheme
import com.galvetor.android.feature.post.components.ZoomablePostImage

/** Default quick reactions. */
private val DEFAULT_REACTIONS = listOf("u2764", "u1f525", "u1f631")

/**
 * Reactions shown in the quick bar, at most 3. The user's reaction comes first, the rest by
 * descending popularity, topped up with the defaults.
 */
private fun topReactions(state: SubPostState): List<String> {
    val counts = state.reactionCounts
    // With no counts at all, only the user's own reaction and the defaults are candidates. For
    // example, userReaction "x" gives ["x", "u2764", "u1f525"], and a reaction already among the
    // defaults leaves the defaults unchanged.
    return if (counts == null || counts.entrySet().isEmpty()) {
        val mine = state.userReaction
        if (mine != null && mine !in DEFAULT_REACTIONS) (listOf(mine) + DEFAULT_REACTIONS).take(3) else DEFAULT_REACTIONS
    } else {
        val ranked = mutableListOf<String>()
        // The user's reaction goes first even when the counts do not contain it.
        state.userReaction?.let { ranked += it }
        val sorted = counts.entrySet()
            .map { it.key to it.value.asInt }
            .sortedByDescending { it.second }
            .map { it.first }
            .filter { it != state.userReaction }
        ranked += sorted
        // Defaults only fill free slots and are skipped if already present. For example, counts
        // {a:5, b:9, c:1} with userReaction "c" rank as [c, b, a] and no default is added.
        DEFAULT_REACTIONS.forEach { if (ranked.size < 3 && it !in ranked) ranked += it }
        // The ranked counts can hold more than three keys, so the result is cut here.
        ranked.take(3)
    }
}

/** Subscriptions feed: a wall of posts. */
@Composable
fun SubscriptionsWallScreen(
    posts: List<SubPostState>,
    onUserClick: (String) -> Unit,
    onDetailsClick: (Post) -> Unit,
    onReactionClick: (SubPostState, String) -> Unit,
    onDoubleTapImage: (SubPostState) -> Unit,
    onNeedPostData: (SubPostState) -> Unit,
    onLoadMore: () -> Unit,
) {
    val listState = rememberLazyListState()
    // Post id of the card whose image zoom is active, or null when none is.
    var topZoomId by remember { mutableStateOf<Int?>(null) }

    // Paging.
    LaunchedEffect(listState, posts.size) {
        // Restarting on posts.size re-checks the threshold after new posts arrive. Index 0 is the
        // header, so with 20 posts the call fires once the last visible index reaches 15. It fires
        // again on each change of that index while it stays in range, so repeated calls can arrive
        // before new posts are appended.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect { lastVisible ->
                if (posts.isNotEmpty() && lastVisible >= posts.size - 5) onLoadMore()
            }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(GalveTorTheme.colors.backgroundPrimary),
        state = listState,
        contentPadding = PaddingValues(bottom = 80.dp),
    ) {
        // The header's String key cannot clash with the posts' id keys.
        item(key = "feed_header") { FeedHeader() }
        // Keys come from postId, so each post id must be unique in the list; Compose rejects
        // duplicate keys.
        items(posts, key = { it.post.postId }) { state ->
            val postId = state.post.postId
            SubscriptionPostCard(
                state = state,
                onUserClick = onUserClick,
                onDetailsClick = onDetailsClick,
                onReactionClick = onReactionClick,
                onDoubleTapImage = onDoubleTapImage,
                onNeedPostData = onNeedPostData,
                modifier = Modifier.then(if (topZoomId == postId) Modifier.zIndex(1f) else Modifier),
                topZoomId = topZoomId,
                onZoomActiveChange = { active -> if (active) topZoomId = postId else if (topZoomId == postId) topZoomId = null },
            )
        }
    }
}

/** Top bar scrolled with the list as its first item. */
@Composable
private fun FeedHeader() = FeedTopBar(title = stringResource(R.string.title_subscriptions_wall))

/**
 * Builds one post card from a SubPostState and forwards every user action as a callback with that
 * state or post. It receives the shared topZoomId and reports zoom changes back to the screen.
 */
@Composable
private fun SubscriptionPostCard(
    state: SubPostState,
    onUserClick: (String) -> Unit,
    onDetailsClick: (Post) -> Unit,
    onReactionClick: (SubPostState, String) -> Unit,
    onDoubleTapImage: (SubPostState) -> Unit,
    onNeedPostData: (SubPostState) -> Unit,
    modifier: Modifier = Modifier,
    topZoomId: Int? = null,
    onZoomActiveChange: (Boolean) -> Unit = {},
) {
    val colors = GalveTorTheme.colors
    val post = state.post
    // A missing user name becomes "", which is both shown and passed to onUserClick.
    val userName = post.userName.orEmpty()
    val description = post.description ?: ""

    // Requests the post's reaction data when the card enters composition.
    LaunchedEffect(post.postId) { onNeedPostData(state) }

    Column(modifier = modifier.fillMaxWidth()) {
        // Avatar and name.
        Row(
            modifier = Modifier.padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Clipping before clickable keeps the touch ripple inside the circular avatar.
            Box(
                modifier = Modifier
                    .padding(start = 8.dp)
                    .clip(CircleShape)
                    .clickable { onUserClick(userName) },
            ) {
                GradientAvatar(
                    imageUrl = post.userMediumAvatarUrl,
                    size = AvatarSize.md,
                )
            }
            Text(
                text = userName,
                color = colors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .padding(start = 12.dp, end = 8.dp)
                    .clickable { onUserClick(userName) },
            )
        }

        // The post id serves as this image's zoomId, and zoom start and end are reported through
        // onZoomActiveChange to update the screen's topZoomId.
        ZoomablePostImage(
            fullUrl = post.fullPhotoUrl,
            mediumUrl = post.mediumPhotoUrl,
            smallUrl = post.smallPhotoUrl,
            width = post.post_width,
            height = post.post_height,
            onDoubleTap = { onDoubleTapImage(state) },
            modifier = Modifier.padding(top = 8.dp),
            zoomId = post.postId,
            topZoomId = topZoomId,
            onZoomActiveChange = onZoomActiveChange,
        )

        // Actions: reactions and the More button.
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The reaction list is recomputed on each recomposition from the current state, and a
            // tap passes the whole state plus the chosen key.
            ReactionsBar(
                reactions = topReactions(state),
                selected = state.userReaction,
                onReact = { onReactionClick(state, it) },
            )
            // The weighted spacer takes the remaining width, pushing the More button to the end of
            // the row.
            Spacer(modifier = Modifier.weight(1f))
            Button(
                onClick = { onDetailsClick(post) },
                modifier = Modifier.padding(end = 10.dp),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.accentPrimary,
                    contentColor = colors.textOnAccent,
                ),
            ) { Text(stringResource(R.string.common_more), fontSize = 14.sp) }
        }

        // Both a null and an empty description show the no-description text.
        Text(
            text = description.ifEmpty { stringResource(R.string.common_no_description) },
            color = colors.textPrimary,
            fontSize = 14.sp,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
        )

        HorizontalDivider(color = colors.divider, thickness = 1.dp)
    }
}
