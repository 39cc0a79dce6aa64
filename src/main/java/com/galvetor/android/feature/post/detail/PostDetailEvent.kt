/*
 * Sealed set of events carrying either message text or a profile login.
 */
package com.galvetor.android.feature.post.detail

sealed interface PostDetailEvent {
    data class Toast(val text: String) : PostDetailEvent
    data class NavigateToProfile(val login: String) : PostDetailEvent
}
