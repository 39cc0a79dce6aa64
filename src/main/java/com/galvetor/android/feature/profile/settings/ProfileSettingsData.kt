/*
 * Immutable profile settings fields; only the avatar value may be null.
 */
package com.galvetor.android.feature.profile.settings

data class ProfileSettingsData(
    val displayName: String,
    val description: String,
    val profession: String,
    val avatarMedium: String?,
)
