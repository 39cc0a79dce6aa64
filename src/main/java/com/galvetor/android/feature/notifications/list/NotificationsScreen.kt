/*
 * Renders a notifications list as a lazy column with a fixed header and one row per notification.
 * Each row shows an avatar or a fallback bell icon, an optional title, then either a reaction line
 * with an inline emoji or plain text, and an optional thumbnail. NotificationsScreen hands its two
 * callbacks to NotificationRow, which calls ReactionMessage for reactions. None of these functions
 * hold state. Taps go out as a profile login through onUserClick, or as an image id and thumbnail
 * URL through onPostClick.
 */
package com.galvetor.android.feature.notifications.list

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.galvetor.android.R
import com.galvetor.android.core.designsystem.components.FeedTopBar
import com.galvetor.android.core.designsystem.components.GradientAvatar
import com.galvetor.android.core.designsystem.components.ReactionEmoji
import com.galvetor.android.core.designsystem.theme.AvatarSize
import com.galvetor.android.core.designsystem.theme.GalveTorTheme

/**
 * Header first, then notifications in list order. Each row reads the list by index, so the caller
 * owns ordering and any filtering.
 */
@Composable
fun NotificationsScreen(
    title: String,
    notifications: List<NotificationUi>,
    onUserClick: (login: String) -> Unit,
    onPostClick: (postId: Int, photoUrl: String) -> Unit,
) {
    val colors = GalveTorTheme.colors
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.backgroundPrimary),
    ) {
        // The header gets a fixed string key. Rows get no key, so their identity follows their
        // position in the list.
        item(key = "feed_header") {
            FeedTopBar(title = title)
        }
        items(notifications.size) { index ->
            NotificationRow(notifications[index], onUserClick, onPostClick)
        }
    }
}

@Composable
private fun NotificationRow(
    ui: NotificationUi,
    onUserClick: (String) -> Unit,
    onPostClick: (Int, String) -> Unit,
) {
    val colors = GalveTorTheme.colors
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no profileLogin, the avatar and login text carry a plain Modifier and ignore
            // taps.
            val userClick = ui.profileLogin?.let { l -> Modifier.clickable { onUserClick(l) } }
                ?: Modifier
            // Rows with an image show the themed avatar. Rows without one get a 48dp circle
            // holding a bell icon, and both take the same userClick modifier.
            if (ui.imageUrl != null) {
                Box(modifier = Modifier.clip(CircleShape).then(userClick)) {
                    GradientAvatar(ui.imageUrl, size = AvatarSize.md)
                }
            } else {
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(colors.surfaceElevated)
                        .then(userClick),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Notifications,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = colors.textSecondary,
                    )
                }
            }
            // weight(1f) gives the text column the width left after the avatar and the thumbnail,
            // which keeps the thumbnail at the row's end.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 8.dp),
            ) {
                // The title is optional. When present, it is clickable only under the same
                // profileLogin rule as the avatar.
                ui.title?.let { t ->
                    Text(
                        text = t,
                        color = colors.textPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = ui.profileLogin
                            ?.let { l -> Modifier.clickable { onUserClick(l) } } ?: Modifier,
                    )
                }
                // A reaction needs both code and login to render with an emoji; otherwise it falls
                // back to the plain message, so text must stay filled for reactions too.
                if (ui.showsReaction && ui.reactionCode != null && ui.reactionLogin != null) {
                    // reactionLogin and reactionCode are smart-cast to non-null here because the
                    // condition above checked them.
                    ReactionMessage(
                        login = ui.reactionLogin,
                        reactionCode = ui.reactionCode,
                    )
                } else {
                    Text(text = ui.text, color = colors.textPrimary, fontSize = 14.sp)
                }
            }
            // The thumbnail appears only when both the id and the URL are non-null, and those same
            // two values are what onPostClick receives.
            if (ui.relatedImageId != null && ui.relatedImageThumbUrl != null) {
                AsyncImage(
                    model = ui.relatedImageThumbUrl,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .size(44.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(colors.surfaceElevated)
                        .clickable { onPostClick(ui.relatedImageId, ui.relatedImageThumbUrl) },
                )
            }
        }
        // The divider is inset 64dp. With the 48dp fallback icon box, that is 8dp row padding +
        // 48dp + 8dp column padding, which lines it up with the text column.
        HorizontalDivider(
            color = colors.dividerLight,
            thickness = 1.dp,
            modifier = Modifier.padding(start = 64.dp),
        )
    }
}

@Composable
private fun ReactionMessage(login: String, reactionCode: String) {
    val colors = GalveTorTheme.colors
    // em is relative to the Text's 14sp font size, so the emoji box is about 14 × 1.3 = 18.2sp
    // square.
    val iconSize = 1.3.em
    val annotated = buildAnnotatedString {
        // The prefix string resource is formatted with the reacting user's login.
        append(stringResource(R.string.notif_reaction_prefix_fmt, login))
        append(" ")
        // Placeholder replaced by the reaction emoji through the inline content map below
        appendInlineContent(id = "reaction", alternateText = "[icon]")
        append(" ")
        append(stringResource(R.string.notif_reaction_suffix))
    }
    // The map key must match the id passed to appendInlineContent above, or the emoji is not drawn
    // in that placeholder.
    val inline = mapOf(
        "reaction" to InlineTextContent(
            placeholder = Placeholder(
                width = iconSize,
                height = iconSize,
                placeholderVerticalAlign = PlaceholderVerticalAlign.TextBottom,
            ),
        ) {
            // fillMaxSize makes the emoji fill the placeholder's 1.3em square.
            ReactionEmoji(reactionCode, null, Modifier.fillMaxSize())
        },
    )
    Text(
        text = annotated,
        color = colors.textPrimary,
        fontSize = 14.sp,
        inlineContent = inline,
    )
}
