/*
 * Adds one row per dialog to a lazy list, each row followed by an indented divider. A row's
 * context menu counts as open only when the UI state's menu target has the same private chat id.
 * Every menu action calls the view model with the row's interlocutor login and then dismisses the
 * menu.
 */
package com.galvetor.android.feature.messages.dialogs

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galvetor.android.core.messaging.realtime.DialogItem
import com.galvetor.android.core.messaging.realtime.MessagingUiState
import com.galvetor.android.feature.messages.MessagingViewModel

internal fun LazyListScope.dialogListItems(
    dialogs: List<DialogItem>,
    state: MessagingUiState,
    onOpenChat: (String) -> Unit,
    viewModel: MessagingViewModel,
) {
    // No key is passed, so rows are identified by position, and NullContentType gives every row
    // the same null content type.
    items(
        count = dialogs.size,
        contentType = ContentTypeAt(NullContentType, dialogs),
    ) { index ->
        val item = dialogs[index]
        // A null menu target leaves every row closed; two dialogs sharing a private chat id would
        // both show as open.
        val isMenuOpen = state.dialogMenuTarget?.privateChatId == item.privateChatId
        // Pin and mute pass the negation of the item's current flag, so a click toggles it.
        DialogListItem(
            item = item,
            isMenuOpen = isMenuOpen,
            onClick = { onOpenChat(item.interlocutorLogin) },
            onLongPress = { viewModel.showDialogMenu(item) },
            onDismissMenu = { viewModel.dismissDialogMenu() },
            onPinClick = {
                viewModel.togglePin(item.interlocutorLogin, !item.isPinned)
                viewModel.dismissDialogMenu()
            },
            onMuteClick = {
                viewModel.toggleMute(item.interlocutorLogin, !item.notificationsMuted)
                viewModel.dismissDialogMenu()
            },
            onBlockClick = {
                if (item.isBlockedByMe) {
                    // The block action picks between unblock and block from isBlockedByMe as
                    // captured when this row was composed.
                    viewModel.unblockUser(item.interlocutorLogin)
                } else {
                    viewModel.blockUser(item.interlocutorLogin)
                }
                viewModel.dismissDialogMenu()
            },
            onDeleteClick = {
                viewModel.deleteChat(item.interlocutorLogin)
                viewModel.dismissDialogMenu()
            },
        )
        // The divider is drawn after every row, including the last one.
        HorizontalDivider(
            modifier = Modifier.padding(start = 82.dp),
            thickness = 0.5.dp,
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.4f),
        )
    }
}
