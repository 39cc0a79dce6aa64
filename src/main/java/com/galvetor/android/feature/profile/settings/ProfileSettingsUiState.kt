/*
 * Holds every value the profile settings screen shows, from editable text fields to avatar upload
 * progress, with defaults for the first frame.
 */
package com.galvetor.android.feature.profile.settings

data class ProfileSettingsUiState(
    val avatarModel: Any? = null,
    val displayName: String = "",
    val profession: String = "",
    val description: String = "",
    val isLoading: Boolean = false,
    val isEnabled: Boolean = true,
    val isUploading: Boolean = false,
    val progress: Int = 0,
    val statusText: String = "",
    val uploadCancelEnabled: Boolean = true,
)
