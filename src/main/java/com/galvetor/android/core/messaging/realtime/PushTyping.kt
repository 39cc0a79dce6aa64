/*
 * Names the login of a user who is typing; it defaults to empty.
 */
package com.galvetor.android.core.messaging.realtime

data class PushTyping(
    val login: String = "",
)
