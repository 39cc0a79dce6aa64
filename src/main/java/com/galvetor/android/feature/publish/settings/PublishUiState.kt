/*
 * Holds the immutable screen state that the publish settings route renders.
 */
package com.galvetor.android.feature.publish.settings

data class PublishUiState(
    val description: String = "",
    val publishEnabled: Boolean = true,
    val uploadDialog: UploadDialogState = UploadDialogState(),
)
