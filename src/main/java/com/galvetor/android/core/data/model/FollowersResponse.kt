/*
 * Wraps the user list that Gson reads from the followers key.
 */
package com.galvetor.android.core.data.model

import com.google.gson.annotations.SerializedName

data class FollowersResponse(
    @SerializedName("followers") val followers: List<User>
)
