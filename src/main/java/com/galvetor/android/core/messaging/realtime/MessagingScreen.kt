/*
 * Defines the closed set of messaging screens: a dialogs list or one chat.
 */
package com.galvetor.android.core.messaging.realtime

sealed class MessagingScreen {
    object DialogsList : MessagingScreen()
    /**
     * Data class, so two Chat values with the same login compare equal.
     */
    data class Chat(val targetLogin: String) : MessagingScreen()
}
