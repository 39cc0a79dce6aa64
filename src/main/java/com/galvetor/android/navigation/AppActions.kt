/*
 * Bundles navigation callbacks as lambda properties, so a screen requests a destination by
 * invoking a field rather than holding a navigator. The one method adapts a Post to the
 * five-argument post callback.
 */
package com.galvetor.android.navigation

import com.galvetor.android.core.data.model.Post

data class AppActions(
    val openPost: (Int, String?, String?, Int, Int) -> Unit,
    val openProfile: (String?) -> Unit,
    val openProfileSettings: () -> Unit,
    val createPost: () -> Unit,
    val openPublishSettings: (String) -> Unit,
    val openMessaging: (String?) -> Unit,
    val openMenu: () -> Unit,
    val openFollowers: (String) -> Unit,
    val openFollowing: (String) -> Unit,
    val openSearchResults: (String) -> Unit,
    val openSearchUsers: (String) -> Unit,
    val openSaved: () -> Unit,
    val openArchived: () -> Unit,
    val openBlacklist: () -> Unit,
    val openAccountSettings: () -> Unit,
    val openAppSettings: () -> Unit,
    val openAbout: () -> Unit,
    val openAccounts: () -> Unit,
    val back: () -> Unit,
    val goToLogin: () -> Unit,
    val goToProfileReset: () -> Unit,
    val switchAccount: () -> Unit,
) {
    fun openPost(post: Post) {
        // Passes the post's id, medium photo URL, description, width and height in that order; the
        // five-argument call resolves to the openPost property's invoke, not this one-argument
        // method, so it does not recurse.
        openPost(post.postId, post.mediumPhotoUrl, post.description, post.post_width, post.post_height)
    }
}
