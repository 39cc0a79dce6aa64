/*
 * Covers the global wall's paging and the reaction toggle on the subscriptions wall.
 * PostUploads.publish creates posts for an account and returns their ids in publish order.
 */
package com.galvetor.android.content

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.galvetor.android.AppTest
import com.galvetor.android.MainActivity
import com.galvetor.android.R
import com.galvetor.android.feature.feed.globalwall.GlobalWallViewModel
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class FeedTest : AppTest() {
    @Before
    fun images() = PostUploads.noCrossfade(app)

    @Test
    fun globalWallListsPostsAndPagesOn() {
        // 22 posts, one more than a page of 21.
        val ids = PostUploads.publish(newAccount(), *Array(22) { "wall post $it" })
        logIn(newAccount())
        // The extra opens the feed tab directly.
        launch(MainActivity.EXTRA_START_TAB_ROUTE to "feed")
        waitUntil("tiles") { compose.onAllNodes(PostUploads.tile).fetchSemanticsNodes().isNotEmpty() }
        // The first tile should be the newest post, "wall post 21".
        compose.onAllNodes(PostUploads.tile).onFirst().performClick()
        waitForText("wall post 21")

        // Pages of 21, newest first; the next page starts after the last post received.
        val vm = GlobalWallViewModel(app.container.feedRepository)
        vm.loadMore()
        waitUntil("first page") { vm.posts.value.isNotEmpty() }
        // ids are in publish order, so reversing them gives newest first, and the first page holds
        // the 21 newest.
        assertEquals(ids.reversed().take(21), vm.posts.value.map { it.postId })
        vm.loadMore()
        // The second page must bring the oldest post, the one left out of the first page.
        waitUntil("second page") { ids.first() in vm.posts.value.map { it.postId } }
    }

    @Test
    fun subscriptionsWallShowsFollowedPostAndReactionToggles() {
        val author = newAccount()
        val me = newAccount()
        // The follow is made over REST before the author publishes.
        post("profile/followuser", JsonObject().apply {
            addProperty("login", me.login); addProperty("auth_token", me.token); addProperty("follow_user_login", author.login)
        })
        val id = PostUploads.publish(author, "from someone I follow").single()
        logIn(me)
        launch()
        waitForText(str(R.string.title_subscriptions_wall))
        compose.onNodeWithContentDescription(str(R.string.title_subscriptions_wall)).performClick()
        waitForText("from someone I follow")

        // Opens the picker and taps the first clickable node inside the popup.
        fun pickFirstReaction() {
            compose.onNodeWithContentDescription(str(R.string.cd_more_reactions)).performClick()
            val picker = hasClickAction() and hasAnyAncestor(isPopup())
            waitUntil("picker") { compose.onAllNodes(picker).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodes(picker).onFirst().performClick()
        }
        // Reads the store under its lock and returns me's reaction code, or null when there is
        // none.
        fun reaction() = server.store.locked { post(id)!!.reactions.entries.firstOrNull { it.key.login == me.login }?.value }
        pickFirstReaction()
        // The first pick adds "u1f525", and picking it again withdraws it.
        waitUntil("reaction added") { reaction() == "u1f525" }
        pickFirstReaction()
        waitUntil("reaction withdrawn") { reaction() == null }
    }
}
