/*
 * Defines the two one-off failures the user list reports to its screen as toasts.
 */
package com.galvetor.android.feature.profile.components

sealed interface UserListEvent {
    data object ProcessDataError : UserListEvent
    data object ListLoadError : UserListEvent
}
