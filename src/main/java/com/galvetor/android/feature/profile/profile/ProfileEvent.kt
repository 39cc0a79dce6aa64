/*
 * One-off signals from the profile screen: editing, an empty post list, or failed post loading.
 */
package com.galvetor.android.feature.profile.profile

sealed interface ProfileEvent {
    data object EditProfile : ProfileEvent
    data object PostsEmpty : ProfileEvent
    data class PostsServerError(val text: String) : ProfileEvent
    data object PostsLoadError : ProfileEvent
}
