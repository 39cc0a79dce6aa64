/*
 * Checks the profile screens: following and the follower and following lists, the follow button
 * without a session, the QR sheet, and editing the profile with and without a new avatar. Tests
 * seed state through the server API with post or through server.store, drive the UI with Compose
 * matchers, and then assert against the store. Going back uses the activity's
 * OnBackPressedDispatcher inside scenario.onActivity.
 */
package com.galvetor.android.content

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.galvetor.android.AppTest
import com.galvetor.android.MainActivity
import com.galvetor.android.R
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

class ProfileTest : AppTest() {

    /**
     * !! fails the test if the store has no account with that login.
     */
    private fun account(login: String) = server.store.account(login)!!

    /** The clickable stat of the profile header showing [label] with [count]. */
    private fun stat(label: Int, count: String): SemanticsMatcher =
        hasClickAction() and hasText(str(label), substring = false) and hasText(count, substring = false)

    private fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun followUnfollowAndTheFollowerLists() {
        val me = newAccount()
        val other = newAccount()
        // other follows me on the server, so the own profile opens with one follower.
        post("profile/followuser", JsonObject().apply {
            addProperty("login", other.login); addProperty("auth_token", other.token); addProperty("follow_user_login", me.login)
        })
        logIn(me)
        // Launching without extras lands on the own profile of the logged-in account.
        launch()
        // Own followers list → the follower's profile.
        waitUntil("own stats") { compose.onAllNodes(stat(R.string.profile_stat_followers, "1")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(stat(R.string.profile_stat_followers, "1")).performClick()
        waitForText(other.login)
        compose.onNodeWithText(other.login).performClick()
        // An exact match, so a label that only contains the follow text is not taken for it.
        waitForText(str(R.string.follow), substring = false)
        compose.onNodeWithText(str(R.string.follow)).performClick()
        waitForText(str(R.string.unfollow))
        // The store confirms that me now follows other.
        assertTrue(server.store.follows(account(me.login), account(other.login)))

        // Now on other's profile, whose one follower is me.
        waitUntil("followers 1") { compose.onAllNodes(stat(R.string.profile_stat_followers, "1")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(stat(R.string.profile_stat_followers, "1")).performClick()
        waitForText(me.login)
        back()
        waitForText(str(R.string.unfollow))
        // other follows me from the seeded call, so other's following count is 1 and its list
        // shows me.
        compose.onNode(stat(R.string.profile_stat_following, "1")).performClick()
        waitForText(me.login)
        back()

        waitForText(str(R.string.unfollow))
        compose.onNodeWithText(str(R.string.unfollow)).performClick()
        // The button is back to its follow text.
        waitUntil("unfollowed") { count(str(R.string.follow), substring = false) > 0 }
        assertFalse(server.store.follows(account(me.login), account(other.login)))
    }

    @Test
    fun followWithoutASessionSendsNothing() {
        val other = newAccount()
        // There is no logIn, and ARG_USER_LOGIN opens other's profile directly.
        launch(MainActivity.ARG_USER_LOGIN to other.login)
        waitForText(str(R.string.follow), substring = false)
        compose.onNodeWithText(str(R.string.follow)).performClick()
        compose.waitForIdle()
        // After the tap the button still reads follow.
        waitForText(str(R.string.follow), substring = false)
        // No follows entry has other's stored account as its second element. === compares identity
        // with the object account() returns.
        assertTrue(server.store.locked { follows.none { it.second === account(other.login) } })
    }

    @Test
    fun qrSheetOpens() {
        val me = newAccount()
        logIn(me)
        launch()
        waitForText(str(R.string.edit_profile_button_text))
        compose.onNodeWithContentDescription(str(R.string.profile_qr_title)).performClick()
        // The sheet shows the account as @login.
        waitForText("@${me.login}")
        waitForText(str(R.string.profile_qr_share))
    }

    private fun openSettings() {
        launch()
        waitForText(str(R.string.edit_profile_button_text))
        compose.onNodeWithText(str(R.string.edit_profile_button_text)).performClick()
        // The settings screen counts as open once the display name field label is visible.
        waitForText(str(R.string.profile_field_display_name))
    }

    /**
     * The display name field is found as the editable node that carries that label.
     */
    private fun typeName(name: String) = compose.onNode(hasSetTextAction() and hasText(str(R.string.profile_field_display_name)))
        .performTextReplacement(name)

    /** Saves and waits until the app is back on the own profile showing [name]. */
    private fun saveAndWaitFor(name: String) {
        compose.onNodeWithText(str(R.string.common_save)).performClick()
        waitUntil("profile after save", 30_000) {
            // The profession label gone and the new name shown together mean settings has closed
            // and the profile has been redrawn.
            count(str(R.string.profile_field_profession), substring = false) == 0 && count(name, substring = false) > 0
        }
    }

    @Test
    fun editProfileWithoutAvatar() {
        val me = newAccount()
        logIn(me)
        openSettings()
        typeName("Plain Name")
        saveAndWaitFor("Plain Name")
        assertEquals("Plain Name", account(me.login).displayName)
    }

    @Test
    fun editProfileWithNewAvatar() {
        val me = newAccount()
        val jpeg = File(app.cacheDir, "avatar.jpg")
        // A 64x48 JPEG in the app cache dir serves as the picked avatar.
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg)
        logIn(me)
        openSettings()
        // The tap starts an activity for result, which Robolectric records instead of running.
        compose.onNodeWithContentDescription(str(R.string.cd_change_avatar)).performClick()
        scenario.onActivity { a ->
            val shadow = shadowOf(a)
            // Returns RESULT_OK with the file's URI, as a picker would.
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpeg)))
        }
        typeName("Avatar Name")
        saveAndWaitFor("Avatar Name")
        val url = account(me.login).avatarUrl
        assertNotNull(url)
        // The stored avatar URL answers 200, so the image reached the server.
        assertEquals(200, get(url!!))
    }
}
