/*
 * Runs one end-to-end post creation. A JPEG is put into Robolectric's MediaStore and read
 * permission is granted. The test goes from the own profile to the create screen, moves on with
 * Next, types a caption and publishes. It then checks the post in the server store, and that a
 * tile appears on the profile and opens to the caption. The Before hook turns crossfades off so
 * image tiles let Compose go idle.
 */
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
    fun images() = PostUploads.noCrossfade(app)

    @Test
    fun pickedPhotoIsPublishedAndShownOnTheProfile() {
        val me = newAccount()
        // The gallery: one JPEG in the emulated MediaStore, and the permission to read it.
        val photo = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "beach.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        })!!
        // The store gives the file its path; the photo's bytes go there.
        app.contentResolver.query(photo, arrayOf(MediaStore.Images.Media.DATA), null, null, null)!!.use {
            it.moveToFirst()
            File(it.getString(0)).apply { parentFile!!.mkdirs() }.writeBytes(PostUploads.jpeg)
        }
        // With READ_MEDIA_IMAGES already granted, the gallery loads without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        logIn(me)
        launch()
        waitForText(str(R.string.edit_profile_button_text))
        compose.onNodeWithContentDescription(str(R.string.profile_create_post)).performClick()
        // Tiles appear once the gallery has read the MediaStore entry.
        waitUntil("gallery") { compose.onAllNodes(PostUploads.tile).fetchSemanticsNodes().isNotEmpty() }
        // Next is tapped without tapping a tile first.
        compose.onNodeWithText(str(R.string.create_next)).performClick()
        waitUntil("publish screen") { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput("at the beach")
        compose.onNodeWithText(str(R.string.publish_publish)).performClick()

        // The post is matched in the store by owner login and caption.
        waitUntil("published") { server.store.locked { posts.any { it.owner.login == me.login && it.description == "at the beach" } } }
        waitForText(str(R.string.edit_profile_button_text))
        waitUntil("tile") { compose.onAllNodes(PostUploads.tile).fetchSemanticsNodes().isNotEmpty() }
        // The profile grid now holds the published post, and the first tile opens it.
        compose.onAllNodes(PostUploads.tile).onFirst().performClick()
        waitForText("at the beach")
    }
}
