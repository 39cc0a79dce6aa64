/*
 * Wraps a Post with Compose-observable reaction state, so composables that read it recompose when
 * it changes.
 */
package com.galvetor.android.feature.feed.subscriptionswall

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.JsonObject
import com.galvetor.android.core.data.model.Post

class SubPostState(val post: Post) {
    var userReaction: String? by mutableStateOf(post.userReaction)

    /**
     * Stays null until something assigns it.
     */
    var reactionCounts: JsonObject? by mutableStateOf(null)
}
