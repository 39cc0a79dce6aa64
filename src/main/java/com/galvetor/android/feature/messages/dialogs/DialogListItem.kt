package com.galvetor.android.feature.messages.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvetor.android.R
import com.galvetor.android.core.designsystem.components.GradientAvatar
import com.galvetor.android.core.designsystem.components.MmContextMenu
import com.galvetor.android.core.designsystem.components.MmContextMenuItem
import com.galvetor.android.core.designsystem.theme.AvatarSize
import com.galvetor.android.core.designsystem.theme.GalveTorTheme
import com.galvetor.android.core.messaging.realtime.DialogItem
import com.galvetor.android.feature.messages.dialogTime

/**
 * One dialog: avatar with online dot, name, last message (or typing / blocked), time, unread
 * badge. A long press opens the pin / mute / block / delete menu.
 */
@Composable
fun DialogListItem(
    item: DialogItem,
    isMenuOpen: Boolean,
    onClick: () -> Unit,
    onLongPress: () -> Unit,
    onDismissMenu: () -> Unit,
    onPinClick: () -> Unit,
    onMuteClick: () -> Unit,
    onBlockClick: () -> Unit,
    onDeleteClick: () -> Unit,
) {
    val colors = GalveTorTheme.colors
    Box {
        Row(
            modifier = Modifier.fillMaxWidth()
                .pointerInput(item.privateChatId) { detectTapGestures(onTap = { onClick() }, onLongPress = { onLongPress() }) }
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box {
                GradientAvatar(item.interlocutorAvatarUrl, AvatarSize.lg)
                if (item.isOnline) {
                    Box(
                        Modifier.align(Alignment.BottomEnd).size(14.dp).clip(CircleShape)
                            .background(colors.backgroundPrimary).padding(2.dp).clip(CircleShape)
                            .background(colors.statusSuccess),
                    )
                }
            }
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = item.interlocutorName,
                        modifier = Modifier.weight(1f, fill = false),
                        color = colors.textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (item.isPinned) {
                        Icon(Icons.Filled.PushPin, null, Modifier.padding(start = 4.dp).size(14.dp), tint = colors.textTertiary)
                    }
                    if (item.notificationsMuted) {
                        Icon(Icons.Outlined.NotificationsOff, null, Modifier.padding(start = 4.dp).size(14.dp), tint = colors.textTertiary)
                    }
                }
                val preview = when {
                    item.isTyping -> stringResource(R.string.msg_typing)
                    item.isBlockedByMe -> stringResource(R.string.msg_blocked_short)
                    else -> item.lastMessageText
                }
                Text(
                    text = preview,
                    modifier = Modifier.padding(top = 2.dp),
                    color = if (item.isTyping) colors.accentPrimary else colors.textSecondary,
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Column(Modifier.padding(start = 8.dp), horizontalAlignment = Alignment.End) {
                Text(dialogTime(item.lastMessageSentAt), color = colors.textTertiary, fontSize = 12.sp)
                if (item.unreadCount > 0) {
                    Text(
                        text = item.unreadCount.toString(),
                        modifier = Modifier.padding(top = 4.dp).clip(CircleShape).background(colors.accentPrimary)
                            .padding(horizontal = 7.dp, vertical = 2.dp),
                        color = colors.textOnAccent,
                        fontSize = 12.sp,
                    )
                }
            }
        }
        MmContextMenu(expanded = isMenuOpen, onDismiss = onDismissMenu) {
            MmContextMenuItem(stringResource(if (item.isPinned) R.string.msg_unpin else R.string.msg_pin), onPinClick)
            MmContextMenuItem(stringResource(if (item.notificationsMuted) R.string.msg_notif_on else R.string.msg_notif_off), onMuteClick)
            MmContextMenuItem(stringResource(if (item.isBlockedByMe) R.string.blacklist_unblock else R.string.blacklist_block), onBlockClick)
            MmContextMenuItem(stringResource(R.string.msg_delete_dialog), onDeleteClick, destructive = true)
        }
    }
}
