/*
 * Wraps the user list that Gson reads from the followings key.
 */
package com.galvetor.android.core.data.model

import com.google.gson.annotations.SerializedName

data class FollowingResponse(
    @SerializedName("followings") val followings: List<User>
)
