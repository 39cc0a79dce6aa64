/*
 * Holds the create-post screen state in a StateFlow that is filled by querying MediaStore for
 * image file paths, newest first. select changes only the index, and selectedPath reads the list
 * and the index together.
 */
package com.galvetor.android.feature.publish.create

import android.app.Application
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class CreatePostViewModel(app: Application) : AndroidViewModel(app) {
    private val _state = MutableStateFlow(CreatePostUiState())
    val state: StateFlow<CreatePostUiState> = _state.asStateFlow()

    fun loadGalleryImages() {
        val images = getGalleryImages()
        // A new state object is built here, so any earlier selection is dropped; three images give
        // index 0, and none give -1.
        _state.value = CreatePostUiState(images = images, selectedIndex = if (images.isEmpty()) -1 else 0)
    }

    fun select(index: Int) = _state.update { it.copy(selectedIndex = index) }
    /**
     * getOrNull returns null for -1 or for any index past the end of the list instead of throwing.
     */
    fun selectedPath(): String? = _state.value.images.getOrNull(_state.value.selectedIndex)

    private fun getGalleryImages(): List<String> {
        val list = mutableListOf<String>()
        val columns = arrayOf(MediaStore.Images.Media.DATA)
        // If query returns null, an empty list comes back; use closes the cursor even if reading
        // throws.
        getApplication<Application>().contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            columns,
            null,
            null,
            "date_added DESC"
        )?.use { cursor ->
            val dataIdx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            // Rows arrive in date_added DESC order, so index 0 is the most recently added image.
            while (cursor.moveToNext()) list.add(cursor.getString(dataIdx))
        }
        return list
    }
}
