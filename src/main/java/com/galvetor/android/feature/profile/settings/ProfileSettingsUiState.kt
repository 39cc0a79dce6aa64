package com.galvetor.android.feature.profile.settings

/**
 * Defaults give the starting screen state: nothing loading, saving allowed, upload dialog hidden
 * with zero progress.
 */
data class ProfileSettingsUiState(
    val avatarModel: Any? = null,
    val displayName: String = "",
    val profession: String = "",
    val description: String = "",
    val loading: Boolean = false,
    val saveEnabled: Boolean = true,
    val uploadDialogVisible: Boolean = false,
    val uploadProgress: Int = 0,
    val uploadDialogTitle: String = "",
    val uploadCancelEnabled: Boolean = true,
)
