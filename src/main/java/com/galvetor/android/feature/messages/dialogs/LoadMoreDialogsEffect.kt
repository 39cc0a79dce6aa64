/*
 * Requests another page of chats when a boolean trigger turns true, unless dialogs are already
 * loading.
 */
package com.galvetor.android.feature.messages.dialogs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import com.galvetor.android.core.messaging.realtime.MessagingUiState
import com.galvetor.android.feature.messages.MessagingViewModel

@Composable
internal fun loadMoreDialogsEffect(
    viewModel: MessagingViewModel,
    shouldLoadMoreDialogs: State<Boolean>,
    currentDialogsState: State<MessagingUiState>,
) {
    // The effect restarts only when the trigger value changes, so a trigger that stays true does
    // not fire again.
    LaunchedEffect(shouldLoadMoreDialogs.value) {
        if (!shouldLoadMoreDialogs.value) return@LaunchedEffect
        if (!currentDialogsState.value.isLoadingDialogs) {
            viewModel.loadChats(false)
        }
    }
}
