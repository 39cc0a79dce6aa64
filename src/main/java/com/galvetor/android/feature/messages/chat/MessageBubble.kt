package com.galvetor.android.feature.messages.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvetor.android.R
import com.galvetor.android.core.designsystem.components.MmContextMenu
import com.galvetor.android.core.designsystem.components.MmContextMenuItem
import com.galvetor.android.core.designsystem.theme.GalveTorTheme
import com.galvetor.android.core.messaging.realtime.ChatMessage
import com.galvetor.android.core.messaging.realtime.MessageStatus
import com.galvetor.android.feature.messages.parseHubTime
import com.galvetor.android.feature.messages.timeOfDay
import kotlinx.coroutines.launch

/**
 * One message: own ones on the right in the accent colour, with a pending / failed mark. A long
 * press opens reply / copy / edit / delete (retry for a failed one).
 */
@Composable
fun MessageBubble(
    message: ChatMessage,
    repliedMessage: ChatMessage?,
    menuExpanded: Boolean,
    onMessageLongClick: () -> Unit,
    onMessageMenuDismiss: () -> Unit,
    onReply: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onRetry: () -> Unit,
) {
    val colors = GalveTorTheme.colors
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    val textColor = if (message.isOwn) colors.textOnAccent else colors.textPrimary
    Box(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 3.dp),
        contentAlignment = if (message.isOwn) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        Column(
            Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(16.dp))
                .background(if (message.isOwn) colors.accentPrimary else colors.backgroundTertiary)
                .pointerInput(message.messageId) { detectTapGestures(onLongPress = { onMessageLongClick() }) }
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            if (repliedMessage != null) {
                Text(
                    text = repliedMessage.text,
                    modifier = Modifier.padding(bottom = 4.dp).clip(RoundedCornerShape(6.dp))
                        .background(colors.backgroundSecondary.copy(alpha = 0.3f)).padding(horizontal = 8.dp, vertical = 4.dp),
                    color = textColor,
                    fontSize = 13.sp,
                    maxLines = 2,
                )
            }
            Text(message.text, color = textColor, fontSize = 15.sp)
            Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                if (message.editedAt != null) {
                    Text(stringResource(R.string.chat_edited_short), Modifier.padding(end = 4.dp), color = textColor.copy(alpha = 0.7f), fontSize = 11.sp)
                }
                Text(parseHubTime(message.sentAt)?.let(::timeOfDay) ?: "", color = textColor.copy(alpha = 0.7f), fontSize = 11.sp)
                when (message.status) {
                    MessageStatus.Pending -> Icon(Icons.Outlined.Schedule, stringResource(R.string.cd_sending), Modifier.padding(start = 4.dp).size(12.dp), tint = textColor)
                    MessageStatus.Failed -> Icon(Icons.Outlined.ErrorOutline, stringResource(R.string.cd_send_error), Modifier.padding(start = 4.dp).size(12.dp), tint = colors.statusError)
                    MessageStatus.Sent -> Unit
                }
            }
        }
        MmContextMenu(expanded = menuExpanded, onDismiss = onMessageMenuDismiss) {
            if (message.status == MessageStatus.Failed) MmContextMenuItem(stringResource(R.string.chat_retry_send), onRetry)
            if (message.messageId > 0) MmContextMenuItem(stringResource(R.string.post_reply), onReply)
            MmContextMenuItem(stringResource(R.string.chat_copy), {
                scope.launch { copyMessageToClipboard(clipboard, message) }
                onMessageMenuDismiss()
            })
            if (message.isOwn && message.status == MessageStatus.Sent) MmContextMenuItem(stringResource(R.string.chat_edit), onEdit)
            if (message.isOwn) MmContextMenuItem(stringResource(R.string.common_delete), onDelete, destructive = true)
        }
    }
}
