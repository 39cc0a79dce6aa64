package com.galvetor.android.feature.messages

import android.app.Activity
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galvetor.android.core.messaging.realtime.MessagingScreen
import com.galvetor.android.feature.messages.chat.PrivateChatScreen
import com.galvetor.android.feature.messages.dialogs.DialogsListScreen
import com.galvetor.android.navigation.AppActions

/**
 * Messaging route. Hosts a single `MessagingViewModel` for the Messages tab so the screens
 * share one connection:
 *   - the dialogs list → DialogsListScreen
 *   - a chat (from the list, or an `openChatWith` login) → PrivateChatScreen.
 * On dispose the connection is torn down.
 */
@Composable
fun MessagingRoute(openChatWith: String?, actions: AppActions) {
    val context = LocalContext.current
    // Scoped to the nearest ViewModelStoreOwner, so both screens read the same state.
    val vm: MessagingViewModel = viewModel()

    // `adjustResize` so the chat room shrinks above the keyboard instead of being drawn under it.
    // The previous mode is restored on dispose.
    DisposableEffect(Unit) {
        val activity = context as? Activity
        // Null when the context is not an Activity; then no mode is set or restored.
        val previous = activity?.window?.attributes?.softInputMode
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        onDispose {
            previous?.let { activity?.window?.setSoftInputMode(it) }
            // Disconnects whenever the route leaves composition, even if the ViewModel itself
            // lives on.
            vm.disconnect()
        }
    }
    // Open the requested chat, if any, before connecting.
    LaunchedEffect(Unit) {
        // Empty logins are skipped. Keyed on Unit, so a later change of openChatWith does not
        // reopen a chat.
        openChatWith?.takeIf { it.isNotEmpty() }?.let { vm.openChat(it) }
        vm.connect()
    }
    val ui by vm.state.collectAsState()

    // System back inside a chat unwinds the messaging navigation.
    BackHandler(enabled = ui.screen is MessagingScreen.Chat) {
        vm.navigateBack()
    }

    // Shows either the dialogs list or a single chat, never both.
    when (ui.screen) {
        is MessagingScreen.DialogsList -> DialogsListScreen(
            ui = ui,
            vm = vm,
            onOpenChat = { chatLogin -> vm.openChat(chatLogin) },
            onBack = { actions.openProfile(null) },
        )

        is MessagingScreen.Chat -> PrivateChatScreen(
            ui = ui,
            vm = vm,
            leftButtonAction = {
                // Unwind inside messaging first; otherwise leave the route.
                if (!vm.navigateBack()) actions.back()
            },
            onOpenProfile = { login -> actions.openProfile(login) },
        )
    }
}
