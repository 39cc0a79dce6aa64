package com.galvetor.android.content

import android.Manifest
import android.content.ContentValues
import android.provider.MediaStore
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.galvetor.android.AppTest
import com.galvetor.android.R
import java.io.File
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PublishTest : AppTest() {
    @Before
    fun setUp() = PostUploads.setUp(this)

    @Test
    fun pickedPhotoIsPublishedAndShownOnTheProfile() {
        val me = newAccount()
        // The gallery: one JPEG in the emulated MediaStore, and the permission to read it.
        val photo = File(app.cacheDir, "beach.jpg").apply { writeBytes(PostUploads.jpeg) }
        app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Images.Media.DATA, photo.path)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        })
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        logIn(me)
        println("DIAG perm=" + app.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) + " rows=" +
            app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media.DATA), null, null, "date_added DESC")?.count)
        launch()
        awaitText(str(R.string.edit_profile_button_text))
        compose.onNodeWithContentDescription(str(R.string.profile_create_post)).performClick()
        await("gallery") { compose.onAllNodes(PostUploads.tile).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(str(R.string.create_next)).performClick()
        await("publish screen") { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput("at the beach")
        compose.onNodeWithText(str(R.string.publish_publish)).performClick()

        await("published") { server.store.locked { posts.any { it.owner.login == me.login && it.description == "at the beach" } } }
        awaitText(str(R.string.edit_profile_button_text))
        await("tile") { compose.onAllNodes(PostUploads.tile).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(PostUploads.tile).onFirst().performClick()
        awaitText("at the beach")
    }
}
