package com.galvetor.android.feature.messages.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.galvetor.android.core.messaging.realtime.ChatMessage
import com.galvetor.android.core.messaging.realtime.MessagingUiState
import com.galvetor.android.feature.messages.MessagingViewModel

private class MessagesListItemContent(
    private val items: List<ChatMessage>,
    private val state: MessagingUiState,
    private val viewModel: MessagingViewModel
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val message = items[index]
        // Searches all messages for each item; null when no message matches replyToMessageId.
        val repliedMessage = state.messages.find { it.messageId == message.replyToMessageId }
        // At most one bubble shows its menu, the one whose id matches messageMenuTarget; a null
        // target closes all.
        val menuExpanded = state.messageMenuTarget?.messageId == message.messageId
        // Every menu action acts on this message first, then dismisses the menu.
        MessageBubble(
            message = message,
            repliedMessage = repliedMessage,
            menuExpanded = menuExpanded,
            onMessageLongClick = { viewModel.showMessageMenu(message) },
            onMessageMenuDismiss = { viewModel.dismissMessageMenu() },
            onReply = {
                viewModel.setReplyTo(message)
                viewModel.dismissMessageMenu()
            },
            onEdit = {
                viewModel.setEditingMessage(message)
                viewModel.dismissMessageMenu()
            },
            onDelete = {
                viewModel.deleteMessage(message.messageId)
                viewModel.dismissMessageMenu()
            },
            onRetry = {
                viewModel.retryMessage(message.messageId)
                viewModel.dismissMessageMenu()
            }
        )
    }
}
