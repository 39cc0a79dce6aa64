package com.galvetor.android.core.messaging.realtime

/** One row of the dialogs list. */
data class DialogItem(
    val privateChatId: Int,
    val interlocutorLogin: String,
    val interlocutorName: String,
    val interlocutorAvatarUrl: String = "",
    val lastOnline: String? = null,
    val lastMessageText: String = "",
    val lastMessageSentAt: String? = null,
    val unreadCount: Int = 0,
    val isPinned: Boolean = false,
    val notificationsMuted: Boolean = false,
    val isBlockedByMe: Boolean = false,
    val isBlockedByInterlocutor: Boolean = false,
    val isTyping: Boolean = false,
    val isOnline: Boolean = false,
    val showOnlineStatus: Boolean = true,
    val lastOnlineApprox: String? = null,
)
