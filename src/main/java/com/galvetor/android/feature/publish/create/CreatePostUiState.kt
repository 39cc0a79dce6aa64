/*
 * Immutable screen state: the gallery image paths and the selected position, where -1 means none.
 */
package com.galvetor.android.feature.publish.create

data class CreatePostUiState(
    val images: List<String> = emptyList(),
    val selectedIndex: Int = -1
)
