/*
 * Draws a user's profile as a post photo grid whose header shows the login, avatar, counts, bio
 * and action buttons. ProfileScreen hands the posts, paging callback and a ProfileHeader to
 * PostPhotoGrid, and forwards every user action to lambdas supplied by the caller, so it keeps no
 * profile data of its own. There are two pieces of local UI state. showQr lives in ProfileScreen;
 * the header's QR button sets it and the QR sheet's dismiss clears it. menuOpen lives in
 * ProfileHeader and controls the login context menu. The header branches on isOwnProfile to pick
 * owner tools or follow, message and report actions.
 */
package com.galvetor.android.feature.profile.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.AddBox
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.MailOutline
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galvetor.android.R
import com.galvetor.android.core.data.model.Post
import com.galvetor.android.core.designsystem.components.GradientAvatar
import com.galvetor.android.core.designsystem.components.MmAccentButton
import com.galvetor.android.core.designsystem.components.MmContextMenu
import com.galvetor.android.core.designsystem.components.MmContextMenuItem
import com.galvetor.android.core.designsystem.components.MmSecondaryButton
import com.galvetor.android.core.designsystem.theme.AvatarSize
import com.galvetor.android.core.designsystem.theme.GalveTorTheme
import com.galvetor.android.feature.post.components.PostPhotoGrid
import com.galvetor.android.feature.profile.qr.ProfileQrSheet

/**
 * The same onSubscribeAction lambda backs the edit button on the user's own profile and the follow
 * or unfollow button on other profiles. The caller must therefore work out the intended action
 * from the state it passed in.
 */
@Composable
fun ProfileScreen(
    state: ProfileUiState,
    posts: List<Post>,
    onAddPost: () -> Unit,
    onMail: () -> Unit,
    onMenu: () -> Unit,
    onFollowers: () -> Unit,
    onFollowing: () -> Unit,
    onSubscribeAction: () -> Unit,
    onMessage: () -> Unit,
    onPostClick: (Post) -> Unit,
    onLoadMore: () -> Unit,
    onOpenInBrowser: () -> Unit,
    onReport: () -> Unit,
) {
    val c = GalveTorTheme.colors
    // rememberSaveable keeps the QR sheet open across configuration changes such as rotation,
    // which a plain remember would not.
    var showQr by rememberSaveable { mutableStateOf(false) }

    // The header is passed into the grid as a slot rather than drawn above it, so the grid decides
    // where the header is placed relative to the posts. The grid gets 2.dp of side padding and no
    // vertical padding.
    PostPhotoGrid(
        posts = posts,
        onPostClick = onPostClick,
        onLoadMore = onLoadMore,
        modifier = Modifier
            .fillMaxSize()
            .background(c.backgroundPrimary),
        header = {
            ProfileHeader(
                state = state,
                onAddPost = onAddPost,
                onMail = onMail,
                onMenu = onMenu,
                onFollowers = onFollowers,
                onFollowing = onFollowing,
                onSubscribeAction = onSubscribeAction,
                onMessage = onMessage,
                onOpenInBrowser = onOpenInBrowser,
                onReport = onReport,
                onQr = { showQr = true },
            )
        },
        contentPadding = PaddingValues(horizontal = 2.dp, vertical = 0.dp),
    )

    // The sheet is composed only while showQr is true. It reads login and avatarUrl from the
    // current state on each recomposition, so a state update made while the sheet is open reaches
    // it.
    if (showQr) {
        ProfileQrSheet(
            login = state.login,
            avatarUrl = state.avatarUrl,
            onDismiss = { showQr = false },
        )
    }
}

@Composable
private fun ProfileHeader(
    state: ProfileUiState,
    onAddPost: () -> Unit,
    onMail: () -> Unit,
    onMenu: () -> Unit,
    onFollowers: () -> Unit,
    onFollowing: () -> Unit,
    onSubscribeAction: () -> Unit,
    onMessage: () -> Unit,
    onOpenInBrowser: () -> Unit,
    onReport: () -> Unit,
    onQr: () -> Unit,
) {
    val c = GalveTorTheme.colors
    // This is a plain remember, unlike showQr, so the open menu is not restored after a
    // configuration change and resets whenever the header leaves composition.
    var menuOpen by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
        // Top bar: login with its menu, QR and the owner's actions
        Row(
            Modifier.fillMaxWidth().padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Box {
                    val login = state.login
                    // A long login is cut to 14 characters with an ellipsis
                    val limited = if (login.length > 14) login.take(14) + "…" else login
                    // Example: a 20-character login is shown as its first 14 characters plus "…",
                    // which is 15 characters in all. A login of exactly 14 characters is shown
                    // unchanged. maxLines = 1 with Ellipsis still clips the text if even that does
                    // not fit the width.
                    Text(
                        limited,
                        color = c.textPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Start,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        // Tapping the login opens the context menu
                        modifier = Modifier.clickable { menuOpen = true },
                    )
                    // The menu is always composed, and expanded decides whether it shows.
                    // onDismiss is the only path that sets menuOpen back to false.
                    ProfileLoginMenu(
                        expanded = menuOpen,
                        isOwner = state.isOwnProfile,
                        onDismiss = { menuOpen = false },
                        onOpenInBrowser = onOpenInBrowser,
                        onReport = onReport,
                    )
                }
                // The QR button appears on every profile and only raises onQr, which ProfileScreen
                // turns into showQr = true.
                IconButton(
                    onClick = onQr,
                    modifier = Modifier.size(36.dp),
                ) {
                    Icon(
                        imageVector = Icons.Outlined.QrCode2,
                        contentDescription = stringResource(R.string.profile_qr_title),
                        modifier = Modifier.size(20.dp),
                        tint = c.textPrimary,
                    )
                }
            }
            // The weighted spacer takes all free width, pushing the owner icons to the end of the
            // row. On other profiles nothing follows it.
            Spacer(Modifier.weight(1f))
            // These three icons and their 8.dp trailing gap appear only on the user's own profile.
            if (state.isOwnProfile) {
                HeaderActionIcon(Icons.Outlined.AddBox, stringResource(R.string.profile_create_post), onAddPost)
                HeaderActionIcon(Icons.Outlined.MailOutline, stringResource(R.string.profile_messages), onMail)
                HeaderActionIcon(Icons.Outlined.Menu, stringResource(R.string.profile_menu), onMenu)
                Spacer(Modifier.width(8.dp))
            }
        }

        // Avatar, then the name and stats in a row
        Row(
            Modifier.padding(top = 10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            GradientAvatar(
                imageUrl = state.avatarUrl,
                size = AvatarSize.profile,
                modifier = Modifier.padding(start = 16.dp),
            )
            // weight(1f) gives the name and counts all the width left after the avatar and its
            // padding.
            Column(Modifier.weight(1f).padding(start = 16.dp, end = 16.dp)) {
                Text(
                    state.displayName,
                    color = c.textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Each count takes an equal third of the row. Only the followers and following
                // cells are clickable; the posts count has no click action.
                Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.Top) {
                    StatColumn(state.postsCount, stringResource(R.string.profile_stat_posts), Modifier.weight(1f))
                    StatColumn(state.followersCount, stringResource(R.string.profile_stat_followers), Modifier.weight(1f).clickable(onClick = onFollowers))
                    StatColumn(state.followingCount, stringResource(R.string.profile_stat_following), Modifier.weight(1f).clickable(onClick = onFollowing))
                }
            }
        }

        // Profession (if any), description, buttons
        if (state.profession.isNotEmpty()) {
            // The profession line is skipped when empty. The description below is always composed,
            // even when empty, and keeps its padding.
            Text(
                state.profession,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 10.dp),
                color = c.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Text(
            state.description,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 2.dp),
            color = c.textPrimary,
            fontSize = 14.sp,
        )
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // On the user's own profile there is one edit button, and its weight fills the whole
            // row. Otherwise there are two half-width buttons. The first is the accent follow
            // button when isFollowing is false, or the secondary unfollow button when it is true.
            // The second always opens messaging.
            if (state.isOwnProfile) {
                MmSecondaryButton(
                    stringResource(R.string.edit_profile_button_text),
                    onSubscribeAction,
                    modifier = Modifier.weight(1f),
                )
            } else {
                if (state.isFollowing) {
                    MmSecondaryButton(
                        stringResource(R.string.unfollow),
                        onSubscribeAction,
                        modifier = Modifier.weight(1f),
                    )
                } else {
                    MmAccentButton(
                        stringResource(R.string.follow),
                        onSubscribeAction,
                        modifier = Modifier.weight(1f),
                    )
                }
                MmSecondaryButton(
                    stringResource(R.string.profile_write),
                    onMessage,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * Context menu of the profile login. "Open in browser" is always offered;
 * "Report" is hidden on the user's own profile.
 */
@Composable
private fun ProfileLoginMenu(
    expanded: Boolean,
    isOwner: Boolean,
    onDismiss: () -> Unit,
    onOpenInBrowser: () -> Unit,
    onReport: () -> Unit,
) {
    MmContextMenu(expanded = expanded, onDismiss = onDismiss) {
        // onDismiss runs before the action, so menuOpen is already cleared when the action starts,
        // even if the action leaves the screen.
        MmContextMenuItem(
            label = stringResource(R.string.post_menu_open_browser),
            onClick = {
                onDismiss()
                onOpenInBrowser()
            },
            icon = Icons.AutoMirrored.Outlined.OpenInNew,
        )
        // Report is left out of the menu on the user's own profile.
        if (!isOwner) {
            MmContextMenuItem(
                label = stringResource(R.string.post_menu_report),
                onClick = {
                    onDismiss()
                    onReport()
                },
                icon = Icons.Outlined.Flag,
            )
        }
    }
}

@Composable
private fun HeaderActionIcon(icon: ImageVector, contentDescription: String, onClick: () -> Unit) {
    // The 48.dp button keeps a larger touch area around the 24.dp icon. The QR button above uses a
    // smaller 36.dp button with a 20.dp icon.
    IconButton(onClick = onClick, modifier = Modifier.size(48.dp)) {
        Icon(icon, contentDescription, modifier = Modifier.size(24.dp), tint = GalveTorTheme.colors.textPrimary)
    }
}

/**
 * Shows the count above its label, both centred. The caller's modifier supplies the equal-width
 * weight and, for some cells, the click handler. count is a String and is shown exactly as given,
 * with no number formatting here.
 */
@Composable
private fun StatColumn(count: String, label: String, modifier: Modifier = Modifier) {
    val c = GalveTorTheme.colors
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(count, color = c.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(label, color = c.textSecondary, fontSize = 12.sp)
    }
}
