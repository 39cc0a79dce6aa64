package com.galvetor.android.core.messaging.realtime

/**
 * UI state of the whole chat feature.
 */
data class MessagingUiState(
    val screen: MessagingScreen = MessagingScreen.DialogsList,

    // === Connection ===
    val connectionState: ConnectionState = ConnectionState.Connecting,

    // === Dialogs List ===
    val dialogs: List<DialogItem> = emptyList(),
    val isLoadingDialogs: Boolean = false,
    val hasMoreDialogs: Boolean = true,

    // === Chat Room ===
    val chatTargetLogin: String = "",
    val chatTargetName: String = "",
    val chatTargetAvatarUrl: String = "",
    val chatId: Int = 0,
    val messages: List<ChatMessage> = emptyList(),
    val isLoadingMessages: Boolean = false,
    val hasMoreMessages: Boolean = true,
    val isBlockedByMe: Boolean = false,
    val isBlockedByInterlocutor: Boolean = false,
    val isMuted: Boolean = false,
    val replyTo: ChatMessage? = null,
    val editingMessage: ChatMessage? = null,
    val interlocutorOnlineInfo: OnlineInfo? = null,
    val isInterlocutorTyping: Boolean = false,

    // === Search ===
    val isSearching: Boolean = false,
    val searchQuery: String = "",
    val searchResults: List<SearchUserResult> = emptyList(),
    val isSearchLoading: Boolean = false,

    // === Dialog actions menu ===
    val dialogMenuTarget: DialogItem? = null,

    // === Message menu ===
    val messageMenuTarget: ChatMessage? = null,

    // === Snackbar ===
    val snackbar: String? = null,
)
