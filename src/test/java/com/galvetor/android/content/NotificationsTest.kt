/*
 * Checks that the notifications list shows a comment, a follow and a reaction made by another
 * account and then marks them read, and that entries the app can't read are dropped one at a time.
 */
package com.galvetor.android.content

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.galvetor.android.AppTest
import com.galvetor.android.R
import com.galvetor.android.feature.notifications.list.NotificationsViewModel
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test

class NotificationsTest : AppTest() {

    @Test
    fun listShowsCommentFollowAndReactionThenMarksThemRead() {
        val me = newAccount()
        val other = newAccount()
        // The post is created directly in the server's store for this account.
        val mine = server.store.account(me.login)!!
        val postId = server.store.createPost(mine, "my photo", null, 0, 0).id
        // Each call is sent as other; Int values stay numeric, and everything else is sent as a
        // string.
        fun act(endpoint: String, vararg fields: Pair<String, Any>) = post(endpoint, JsonObject().apply {
            addProperty("login", other.login); addProperty("auth_token", other.token)
            fields.forEach { (k, v) -> if (v is Int) addProperty(k, v) else addProperty(k, v.toString()) }
        })
        act("post/addcomment", "post_id" to postId, "text" to "nice shot")
        act("profile/followuser", "follow_user_login" to me.login)
        act("post/addreaction", "post_id" to postId, "reaction_code" to "u2764")

        logIn(me)
        launch()
        waitForText(str(R.string.edit_profile_button_text))
        compose.onNodeWithText(str(R.string.title_notifications)).performClick()
        waitForText(str(R.string.notif_comment_named_fmt, other.login, "nice shot"))
        waitForText(str(R.string.notif_subscription_named_fmt, other.login))
        waitForText(str(R.string.notif_reaction_prefix_fmt, other.login))
        // Matches notifications by identity with mine, so all of them must be read once the list
        // has been shown.
        waitUntil("marked read") { server.store.locked { notifications.filter { it.to === mine }.all { it.read } } }
    }

    @Test
    fun unreadableEntriesAreDroppedOneByOne() {
        logIn(newAccount())
        // One entry has a null type and one has related_post_id "x"; only "kept" may remain, so
        // each bad entry is dropped alone.
        val entries = """[{"notifications_type":null},{"notifications_type":"System","message":"bad","related_post_id":"x"},{"notifications_type":"System","message":"kept"}]"""
        withServerAnswering("""{"status":"success","data":$entries}""") {
            // Built directly so its list can be read without the screen.
            val vm = NotificationsViewModel(app, app.container.notificationsRepository, session)
            vm.load()
            waitFor { vm.notifications.value.isNotEmpty() }
            assertEquals(listOf("kept"), vm.notifications.value.map { it.text })
        }
    }
}
