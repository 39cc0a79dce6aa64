package com.galvetor.android.feature.publish.settings

/**
 * UI state for the upload progress dialog.
 */
data class UploadDialogState(
    val visible: Boolean = false,
    val title: String = "Загрузка...",
    val progress: Int = 0,
    val cancelEnabled: Boolean = true
)
