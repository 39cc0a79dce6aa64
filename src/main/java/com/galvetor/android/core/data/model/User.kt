/*
 * Holds one user as Gson maps it from snake_case JSON keys.
 */
package com.galvetor.android.core.data.model

import com.google.gson.annotations.SerializedName

/**
 * Each SerializedName ties a property to its JSON key, so renaming a property leaves parsing
 * unchanged.
 */
data class User(
    @SerializedName("user_id") val userId: Int,
    @SerializedName("login") val login: String,
    @SerializedName("username") val username: String,
    @SerializedName("avatar_url") val avatarUrl: String
)
